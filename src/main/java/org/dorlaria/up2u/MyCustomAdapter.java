/*
 * Backs a list view of items, one row per name, with the item's unit, its stock amount, and an
 * editable buy amount that minus and plus buttons step. The constructors fill nameList, and
 * amountList when entries are given. getUnits then builds unitList in the same order, so index i
 * refers to the same item in every list. getView fills a row, wires the buttons to that row's buy
 * field, and keeps each row's typed text in buyAmounts.
 */
package org.dorlaria.up2u;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyCustomAdapter extends BaseAdapter implements ListAdapter{
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<Integer> amountList = new ArrayList<>();
    private ArrayList<String> unitList = new ArrayList<>();
    /**
     * Typed buy text keyed by row position. The text watcher writes it and getView reads it back,
     * and a position with no entry shows "0".
     */
    private HashMap<Integer, String> buyAmounts = new HashMap<>();

    private Context context;

    cDatabase db = cGlobal.cdb;

    /**
     * Each entry contributes a name and an amount. An entry with an empty name or a null amount is
     * left out whole, so the two lists stay in step.
     */
    MyCustomAdapter(List<ItemEntry<String, Integer>> list, Context context) {
        this.context = context;
        for(int i = 0; i < list.size(); i++){
            if ("".equals(list.get(i).getName()) || list.get(i).getAmount() == null)
                continue;
            nameList.add(list.get(i).getName());
            amountList.add(list.get(i).getAmount());
        }
        getUnits();
    }

    /**
     * Drops empty names and leaves amountList empty. With this constructor getAmount throws for
     * any position, and getView leaves the stock text untouched through the size check below.
     */
    MyCustomAdapter(String[] list, Context context) {
        ArrayList<String> tmpList = new ArrayList<>(Arrays.asList(list));
        // Removing with a singleton collection takes out every "" in the array, not just the
        // first.
        tmpList.removeAll(Collections.singleton(""));
        this.nameList = tmpList;
        this.context = context;
         getUnits();

    }

    /**
     * Appends the tblGoods unit of each name in nameList, so row i gets the unit of its own item.
     */
    public void getUnits() {
        HashMap<String, String> unitOf = cUtils.getUnitsByName();
        // A name missing from the map still adds an element, a null, so unitList stays the same
        // length as nameList.
        for (String name : nameList) unitList.add(unitOf.get(name));
    }

    @Override
    public int getCount() {
        return nameList.size();
    }

    @Override
    public String getItem(int pos) {
        return nameList.get(pos);
    }

    public Integer getAmount(int pos) {
        return amountList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row when one is given. Otherwise it inflates a fresh row without
        // attaching it to a parent.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null)
                view = inflater.inflate(R.layout.item_list_layout, null);
        }

        TextView listName = null;
        TextView unitItem = null;
        if(view != null) {
            listName = view.findViewById(R.id.nameItem);
            unitItem = view.findViewById(R.id.unitItem);
        }

        if (listName != null) {
            listName.setText(nameList.get(position));
            unitItem.setText(unitList.get(position));
        }

        TextView amountItem = null;
        EditText amountToBuy = null;
        if(view != null) {
            amountItem = view.findViewById(R.id.amountItem);
            amountToBuy = view.findViewById(R.id.amountToBuy);
        }

        // amountList is empty for the String[] constructor, so this check keeps get(position) from
        // throwing there.
        if(amountList.size() > 0 && amountItem != null){
            amountItem.setText(amountList.get(position).toString());
        }

        Button btnMinus = view.findViewById(R.id.minusItem);
        Button btnPlus = view.findViewById(R.id.plusItem);

        // The anonymous listeners need final copies because amountToBuy is reassigned above.
        final EditText finalAmountToBuy = amountToBuy;
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts down and stops at 0: "3" becomes 2, and "0" or an empty field gives 0.
                Integer amount = finalAmountToBuy.getText().length() == 0 ? 0 : Integer.parseInt(finalAmountToBuy.getText().toString());
                if(amount < 1)
                    amount = 0;
                else
                    amount -= 1;
                finalAmountToBuy.setText(amount.toString());
            }
        });

        final TextView finalAmountItem = amountItem;
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts up until it reaches the shown stock. With stock "5", 4 becomes 5 and 5
                // stays 5. With blank stock text there is no cap. An empty field counts as 0.
                Integer amount = finalAmountToBuy.getText().length() == 0 ? 0 : Integer.parseInt(finalAmountToBuy.getText().toString());
                if(finalAmountItem.getText().toString().equals(""))
                    amount += 1;
                else if(amount.intValue() == Integer.parseInt(finalAmountItem.getText().toString()))
                    amount = Integer.parseInt(finalAmountItem.getText().toString());
                 else
                    amount += 1;

                finalAmountToBuy.setText(amount.toString());
            }
        });

        // A recycled view shows the amount entered for this row, kept by position as it is edited.
        if (amountToBuy.getTag() == null) {
            // A null tag marks a freshly inflated view, so each EditText gets exactly one watcher.
            // A recycled view keeps its old watcher.
            final EditText watchedAmount = amountToBuy;
            amountToBuy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The tag is read when the text changes, not when the watcher was made. After
                    // a rebind, edits are stored under the row's new position.
                    buyAmounts.put((Integer) watchedAmount.getTag(), s.toString());
                }
            });
        }
        // The tag is set before setText because setText fires the watcher. It must then store the
        // text under this position, not the view's previous one.
        amountToBuy.setTag(position);
        // Example: if row 3 was typed to "2", rebinding row 3 shows "2", and a row never edited
        // shows "0".
        amountToBuy.setText(buyAmounts.containsKey(position) ? buyAmounts.get(position) : "0");

        return view;
    }
}
