/*
 * Binds ItemEntry rows into item_list_layout views: name, stock amount, unit, and a buy field set
 * to "0". Minus and plus clicks go to the CustomAdapterListener with the holder and position, and
 * the listener changes the count. unitList is built once in the constructor in data order, so it
 * lines up with rows by index only while data keeps its original order and size.
 */
package org.dorlaria.up2u;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RecyclerView adapter over ItemEntry rows. Units from tblGoods are matched by item name, and +/−
 * clicks go to the listener.
 */
public class RecyclerAdapter extends RecyclerView.Adapter {
    private CustomAdapterListener listener;
    private List<ItemEntry<String, Integer>> data;
    /**
     * Entry i is the unit of data row i, or null when the name has no unit.
     */
    private ArrayList<String> unitList = new ArrayList<>();

    cDatabase db = cGlobal.cdb;

    public RecyclerAdapter(List<ItemEntry<String, Integer>> data, CustomAdapterListener listener) {
        this.data = data;
        this.listener = listener;

        getUnits();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates against the parent so layout params apply, but does not attach, since
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder returns only this class's ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(final ViewHolder holder, final int position) {
        holder.getName().setText(data.get(position).getName());
        // A null amount makes toString throw a NullPointerException.
        holder.getOriginalAmount().setText(data.get(position).getAmount().toString());

        // The row named "Value" gets no unit. Other rows take the tblGoods unit of their item.
        if(!data.get(position).getName().equals("Value"))
            holder.getUnit().setText(unitList.get(position));
        else
            holder.getUnit().setText("");

        // Every bind resets the buy field, so a recycled holder does not keep the previous row's
        // count.
        holder.getBuyAmount().setText("0");

        // Listeners are replaced on each bind, so a recycled holder reports the position it was
        // last bound to.
        holder.getMinus().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickMinusBtn(holder, position);
            }
        });

        holder.getPlus().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickPlusBtn(holder, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Appends the tblGoods unit of each item in data, in data order.
     */
    private void getUnits() {
        HashMap<String, String> unitOf = cUtils.getUnitsByName();
        for (ItemEntry<String, Integer> item : data) unitList.add(unitOf.get(item.getName()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Button plus;
        private final Button minus;
        private final EditText buyAmount;
        private final TextView originalAmount;
        private final TextView name;
        private final TextView unit;

        public TextView getUnit() {
            return unit;
        }

        public TextView getOriginalAmount() {
            return originalAmount;
        }

        public EditText getBuyAmount() {
            return buyAmount;
        }

        /**
         * Lets the listener write a new count into the field it receives with the holder.
         */
        public void setBuyAmount(String buyAmount) {
            this.buyAmount.setText(buyAmount);
        }

        public TextView getName() {
            return name;
        }

        public Button getMinus() {
            return minus;
        }

        public Button getPlus() {
            return plus;
        }

        /**
         * Looks up all six views once per holder, so binding a row needs no findViewById calls.
         */
        public ViewHolder(View view) {
            super(view);

            plus = view.findViewById(R.id.plusItem);
            minus = view.findViewById(R.id.minusItem);
            buyAmount = view.findViewById(R.id.amountToBuy);
            originalAmount = view.findViewById(R.id.amountItem);
            name = view.findViewById(R.id.nameItem);
            unit = view.findViewById(R.id.unitItem);
        }
    }
}
