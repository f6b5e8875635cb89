/*
 * Binds each ValueItem to a row made of a goods spinner and unit, quantity, price and free-name
 * fields. The spinner lists a placeholder, the tblGoods names and "Other", loaded once in the
 * constructor into name and unit lists that share indexes. Listeners write every edit straight
 * into the bound item and call fragment.setTotalText with getTotalPrice, so the fragment's total
 * and balance follow each change. Each watcher is stored in its holder so the next bind of that
 * holder can detach it first.
 */
package org.dorlaria.up2u;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ValueRecyclerAdapter extends RecyclerView.Adapter<ValueRecyclerAdapter.ViewHolder> {
    private List<ValueItem> list;
    private Context ctx;
    /**
     * Takes cGlobal.cdb when the adapter is created; setItemLists reads goods from it through the
     * constructor.
     */
    private cDatabase db = cGlobal.cdb;
    private List<String> itemNames, itemUnits;
    /**
     * The last spinner entry; choosing it shows and enables the free-name field for goods not in
     * the list.
     */
    private final String otherSelection = "Other";
    /**
     * The first spinner entry, read from resources; choosing it resets the bound item to empty
     * values.
     */
    private String topOfSpinner;
    private ValueFragment fragment;

    public ValueRecyclerAdapter(Context ctx, List<ValueItem> list, ValueFragment fragment){
        this.list = list;
        this.ctx = ctx;
        this.fragment = fragment;
        // Must be read before setItemLists, which places it at index 0 of both lists.
        topOfSpinner = ctx.getString(R.string.topOfSpinner);
        setItemLists();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.value_list_layout, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ValueItem item = list.get(position);
        // A recycled holder still carries the listeners of the item it showed before: drop them
        // before its fields are set, or they would write this item's values into that one.
        holder.itemSpn.setOnItemSelectedListener(null);
        holder.quantET.removeTextChangedListener(holder.quantTW);
        holder.unitET.removeTextChangedListener(holder.unitTW);
        holder.priceET.removeTextChangedListener(holder.priceTW);
        holder.nameET.removeTextChangedListener(holder.nameTW);

        // list of possible items
        ArrayAdapter<String> spnArrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, itemNames);
        holder.itemSpn.setAdapter(spnArrayAdapter);

        // A name not in itemNames, null included, gives position -1. A name typed under the other
        // choice selects that choice again.
        int spnPos = spnArrayAdapter.getPosition(item.item);
        holder.itemSpn.setSelection(spnPos < 0 && item.item != null ? itemNames.indexOf(otherSelection) : spnPos);
        holder.unitET.setText(item.unit);
        holder.quantET.setText(String.valueOf(item.quantity));
        holder.priceET.setText(String.valueOf(item.price));

        // if a custom entry was made then we have to enable this (changed by listener)
        if(item.item != null) {
            if(spnPos < 0 || item.item.equals(otherSelection)) {
                holder.nameET.setEnabled(true);
                holder.nameET.setText(item.item);
            }
        }

        // Setup listeners for all fields
        holder.itemSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Three cases follow, chosen by the selected text: the placeholder, "Other", or a
                // listed good.
                if(holder.itemSpn.getSelectedItem().toString().equals(topOfSpinner)){
                    // default text in spinner selected
                    holder.priceET.setVisibility(View.INVISIBLE);
                    holder.unitET.setVisibility(View.INVISIBLE);
                    holder.quantET.setVisibility(View.INVISIBLE);
                    holder.nameET.setVisibility(View.GONE);
                    // A reset item has zero price and quantity, so it contributes 0 to the total.
                    item.item = null; item.price = 0; item.unit = null; item.quantity = 0;
                    fragment.setTotalText(getTotalPrice());
                } else if(holder.itemSpn.getSelectedItem().toString().equals(otherSelection)){
                    // other option selected
                    holder.priceET.setVisibility(View.VISIBLE);
                    holder.unitET.setVisibility(View.VISIBLE);
                    holder.quantET.setVisibility(View.VISIBLE);
                    holder.nameET.setVisibility(View.VISIBLE);
                    // Clearing the unit field does not clear item.unit, because the unit watcher
                    // ignores empty text; the old unit stays until something is typed.
                    holder.unitET.setText("");
                    holder.unitET.setEnabled(true);
                    holder.nameET.setEnabled(true);
                    // For a custom entry, bind has already filled nameET with the stored name, so
                    // reselecting "Other" keeps that name.
                    item.item = holder.nameET.getText().toString();
                } else {
                    // an item from the list selected
                    item.item = holder.itemSpn.getSelectedItem().toString();
                    holder.priceET.setVisibility(View.VISIBLE);
                    holder.unitET.setVisibility(View.VISIBLE);
                    holder.unitET.setEnabled(false);
                    holder.quantET.setVisibility(View.VISIBLE);
                    holder.nameET.setVisibility(View.GONE);
                    int itemPos;
                    // The lists share indexes, so a name at index 2 takes its unit from itemUnits
                    // index 2. Setting unitET's text triggers the unit watcher, which stores that
                    // unit in item.unit even though the field is disabled.
                    itemPos = itemNames.indexOf(item.item);
                    holder.unitET.setText(itemUnits.get(itemPos));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Kept in the holder so the next bind can remove this watcher before attaching a new one.
        holder.quantET.addTextChangedListener(holder.quantTW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field keeps the previous quantity, and so does text that is not an int,
                // such as "-" or 3000000000.
                if(s.length() > 0) {
                    try {
                        item.quantity = Integer.valueOf(String.valueOf(s));
                    } catch (NumberFormatException e) {
                    }
                    // The total is recomputed even when parsing failed; it then uses the unchanged
                    // quantity.
                    fragment.setTotalText(getTotalPrice());
                }
            }
        });

        holder.unitET.addTextChangedListener(holder.unitTW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is ignored, so clearing the field leaves the previous unit in the
                // item.
                if(s.length() > 0) {
                    item.unit = s.toString();
                }
            }
        });

        holder.priceET.addTextChangedListener(holder.priceTW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As for the quantity, text that is not an int keeps the previous price.
                if(s.length() > 0) {
                    try {
                        item.price = Integer.valueOf(String.valueOf(s));
                    } catch (NumberFormatException e) {
                    }
                    fragment.setTotalText(getTotalPrice());
                }
            }
        });

        holder.nameET.addTextChangedListener(holder.nameTW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with the unit, an empty name field leaves the previous name in the item.
                if(s.length() > 0) {
                    item.item = s.toString();
                }
            }
        });

        // plain text input for the free-form fields
        holder.unitET.setRawInputType(InputType.TYPE_CLASS_TEXT);
        holder.nameET.setRawInputType(InputType.TYPE_CLASS_TEXT);


        list.set(position, item); // commit changes to item
        // Every bind recomputes the total, so rows scrolling into view also refresh the fragment's
        // total and balance.
        fragment.setTotalText(getTotalPrice());


    }

    @Override
    public int getItemCount() {
        // Follows the shared list, which the fragment's swipe callback and addItem both change.
        return list.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        EditText unitET;
        Spinner itemSpn;
        EditText quantET, priceET, nameET;
        TextWatcher quantTW, unitTW, priceTW, nameTW;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemSpn = itemView.findViewById(R.id.itemSpinner);
            unitET = itemView.findViewById(R.id.unitET);
            quantET = itemView.findViewById(R.id.quantityET);
            priceET = itemView.findViewById(R.id.priceET);
            nameET = itemView.findViewById(R.id.nameET);

        }
    }

    /**
     * Both lists get the placeholder first and "Other" last, and both read tblGoods ordered by
     * gID. Example: goods (Apples, kg) and (Eggs, pcs) give names [placeholder, Apples, Eggs,
     * Other] and units [placeholder, kg, pcs, Other].
     */
    private void setItemLists(){
        itemNames = new ArrayList<>();
        itemUnits = new ArrayList<>();

        itemNames.add(topOfSpinner);
        itemUnits.add(topOfSpinner);

        // same thing, different selections
        ArrayList<String> units = db.getStringArray("SELECT gUnits FROM tblGoods order by gID");
        for(int i = 0; i < units.size(); ++i){
            itemUnits.add(units.get(i));
        }
        ArrayList<String> items = db.getStringArray("SELECT gName FROM tblGoods order by gID");
        for(int i = 0; i < items.size(); ++i){
            itemNames.add(items.get(i));
        }

        itemNames.add(otherSelection); itemUnits.add(otherSelection);

    }

    /**
     * Returns the live list rather than a copy; the checkout button passes it to SellerView.
     */
    public List<ValueItem> getList(){
        return this.list;
    }

    /**
     * The sum of price × quantity in long arithmetic, so large entries cannot wrap. Example:
     * 3 × 250 + 1 × 100 = 850.
     */
    public long getTotalPrice(){
        long price = 0;
        for(ValueItem item : list){
            price +=  ((long) item.price * item.quantity);
        }
        return price;
    }

    /**
     * Appends an empty row at the end and reports only that position as inserted, so only the new
     * row is bound.
     */
    public void addItem(){
        list.add(list.size(), new ValueItem(null, null,0,0));
        notifyItemInserted(list.size() - 1);
    }
}
