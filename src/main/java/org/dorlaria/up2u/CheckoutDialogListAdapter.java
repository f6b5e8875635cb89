/*
 * Lists the items of a checkout in a RecyclerView, one item_detail_list_layout row each with name,
 * amount and unit. The nested ViewHolder finds the three TextViews once, and bind fills them, so
 * CheckoutDialogValueListAdapter can reuse the same rows with its own texts.
 */
package org.dorlaria.up2u;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the checkout dialog: each item sold with its amount and unit.
 */
public class CheckoutDialogListAdapter extends RecyclerView.Adapter<CheckoutDialogListAdapter.ViewHolder> {
    /**
     * Held by reference, so a change made to this list shows only after the adapter is notified.
     */
    private final List<ItemEntry> items;

    public CheckoutDialogListAdapter(List<ItemEntry> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_list_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemEntry item = items.get(position);
        // String.valueOf turns a null amount into the text "null"; a null unit leaves the unit
        // column empty.
        holder.bind(item.getName(), String.valueOf(item.getAmount()), item.getUnit());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One row of item_detail_list_layout; also used by CheckoutDialogValueListAdapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per holder, so binding a recycled row does no view lookups.
         */
        private final TextView name, amount, unit;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            amount = view.findViewById(R.id.amount);
            unit = view.findViewById(R.id.unit);
        }

        /**
         * Sets all three texts every time, so a recycled row keeps nothing from the item it showed
         * before.
         */
        void bind(String sName, String sAmount, String sUnit) {
            name.setText(sName);
            amount.setText(sAmount);
            unit.setText(sUnit);
        }
    }
}
