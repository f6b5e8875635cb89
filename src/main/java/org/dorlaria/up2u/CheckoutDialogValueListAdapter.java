/*
 * Shows the ValueItem lines of a value sale in the same row layout and holder as
 * CheckoutDialogListAdapter. The third column joins the unit and the price into one text.
 */
package org.dorlaria.up2u;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the checkout dialog of a value sale: item, quantity, and unit with its price.
 */
public class CheckoutDialogValueListAdapter extends RecyclerView.Adapter<CheckoutDialogListAdapter.ViewHolder> {
    private final List<ValueItem> items;

    public CheckoutDialogValueListAdapter(List<ValueItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public CheckoutDialogListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Same layout and ViewHolder as the goods list, so both dialogs have the same columns.
        return new CheckoutDialogListAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_list_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CheckoutDialogListAdapter.ViewHolder holder, int position) {
        ValueItem v = items.get(position);
        // With unit "kg" and price 2 the column reads "kg @ 2"; a null unit gives " @ 2" rather
        // than "null @ 2".
        holder.bind(v.item, String.valueOf(v.quantity), (v.unit == null ? "" : v.unit) + " @ " + v.price);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
