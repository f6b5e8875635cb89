package org.dorlaria.up2u;

import android.content.Context;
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
import java.util.List;

/**
 * List adapter backed by parallel lists: row i shows nameList[i], unitList[i] and, when amounts
 * were given, amountList[i].
 */
public class MyCustomAdapter extends BaseAdapter implements ListAdapter{
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<Integer> amountList = new ArrayList<>();
    private ArrayList<String> unitList = new ArrayList<>();

    private Context context;

    cDatabase db = cGlobal.cdb;

    /**
     * Each entry contributes a name and an amount. Empty names and null amounts are removed on
     * every pass, and each list is filtered on its own.
     */
    MyCustomAdapter(List<ItemEntry<String, Integer>> list, Context context) {
        this.context = context;
        for(int i = 0; i < list.size(); i++){
            nameList.add(list.get(i).getName());
            amountList.add(list.get(i).getAmount());
            nameList.removeAll(Collections.singleton(""));
            amountList.removeAll(Collections.singleton(null));
        }
        getUnits();
    }

    /**
     * Name-only form: amountList stays empty, which getView checks before it shows an amount.
     */
    MyCustomAdapter(String[] list, Context context) {
        ArrayList<String> tmpList = new ArrayList<>(Arrays.asList(list));
        tmpList.removeAll(Collections.singleton(""));
        this.nameList = tmpList;
        this.context = context;
         getUnits();

    }

    /**
     * Appends every gUnits value from tblGoods in query row order. getView pairs units by row
     * position, so row i gets the i-th query row's unit.
     */
    public void getUnits() {
        ArrayList<String> units = db.getStringArray("SELECT gUnits FROM tblGoods");

        for (int i = 0; i < units.size(); i++){
            unitList.add(units.get(i));
        }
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
        // Inflates only when no recycled view is passed in. With a null root, the layout's own
        // root layout params are not applied.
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

        // Skipped for the String[] constructor, where amountList is empty.
        if(amountList.size() > 0 && amountItem != null){
            amountItem.setText(amountList.get(position).toString());
        }

        Button btnMinus = view.findViewById(R.id.minusItem);
        Button btnPlus = view.findViewById(R.id.plusItem);

        final EditText finalAmountToBuy = amountToBuy;
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts down and stops at 0: "3" becomes 2, and "0" stays 0.
                Integer amount = Integer.parseInt(finalAmountToBuy.getText().toString());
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
                // stays 5. With blank stock text there is no cap.
                Integer amount = Integer.parseInt(finalAmountToBuy.getText().toString());
                if(finalAmountItem.getText().toString().equals(""))
                    amount += 1;
                else if(amount.intValue() == Integer.parseInt(finalAmountItem.getText().toString()))
                    amount = Integer.parseInt(finalAmountItem.getText().toString());
                 else
                    amount += 1;

                finalAmountToBuy.setText(amount.toString());
            }
        });

        amountToBuy.setText(amountToBuy.getText().toString());

        return view;
    }
}
