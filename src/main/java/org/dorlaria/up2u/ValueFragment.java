/*
 * Lets a seller build a list of goods and prices to charge against the value on a card, taken from
 * the hosting SellerView. Rows live in a RecyclerView backed by a list shared by reference with
 * ValueRecyclerAdapter. The adapter calls setTotalText after each edit, which updates the total
 * and end balance and sets the flag that the checkout button reads. An add button appends an empty
 * row, and swiping a row left removes it.
 */
package org.dorlaria.up2u;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ValueFragment extends Fragment {

    private RecyclerView listView;
    private Button checkoutBtn;
    private Button addBtn;
    private TextView totalTV, currBalTV, endBalTV;
    private SellerView sellerView;
    private ValueRecyclerAdapter adapter;
    /**
     * The same list object is given to the adapter, so the swipe callback can remove from it
     * directly before notifying the adapter.
     */
    private List<ValueItem> list = new ArrayList<ValueItem>();

    private double valueOnCard;
    /**
     * Starts true because, before any item is entered, the end balance equals the card value;
     * setTotalText keeps it current.
     */
    private boolean positiveEndBal = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_value, container, false);
        listView = view.findViewById(R.id.recyclerView);
        checkoutBtn = view.findViewById(R.id.checkoutBtn);
        addBtn = view.findViewById(R.id.addBtn);
        totalTV = view.findViewById(R.id.totalTV);
        currBalTV = view.findViewById(R.id.currBalTV);
        endBalTV = view.findViewById(R.id.endBalTV);
        // The host activity must be a SellerView, otherwise this cast throws ClassCastException.
        sellerView = (SellerView)getActivity();
        valueOnCard = sellerView.getValueOnCard();
        currBalTV.setText(String.valueOf(valueOnCard));
        endBalTV.setText(String.valueOf(valueOnCard));
        endBalTV.setTextColor(Color.GREEN);

        // set up adapter
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The screen starts with one empty row whose zero quantity and price add nothing to the
        // total.
        list.add(new ValueItem(null, null, 0, 0));
        adapter = new ValueRecyclerAdapter(getContext(), list, this);
        listView.setAdapter(adapter);

        // set up checkout button
        checkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the flag from the last setTotalText call, so a balance of exactly 0 still
                // allows checkout.
                if(positiveEndBal) {
                    // A total within the card's value fits an int.
                    sellerView.checkoutValueBtn(adapter.getList(), (int) adapter.getTotalPrice());
                } else {
                    Toast.makeText(getContext(), "Not enough credit!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.addItem();
            }
        });

        // set up swipe to remove
        ItemTouchHelper.SimpleCallback simpleCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // After the row is removed from the shared list, the total is recomputed
                        // so the balance and checkout flag reflect the removal.
                        list.remove(viewHolder.getAdapterPosition());
                        adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                        setTotalText(adapter.getTotalPrice());
                    }

                    @Override
                    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    }
                };
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(listView);

        return view;
    }

    /**
     * Example: with 1000 on the card, a total of 850 gives a balance of 150 in green and allows
     * checkout. A total of 1200 gives -200 in red and blocks it.
     */
    public void setTotalText(double totalPrice){
        totalTV.setText(String.valueOf(totalPrice));
        double balance = valueOnCard - totalPrice;
        endBalTV.setText(String.valueOf(balance));
        if(balance < 0) {
            endBalTV.setTextColor(Color.RED);
            positiveEndBal = false;
        } else {
            endBalTV.setTextColor(Color.GREEN);
            positiveEndBal = true;
        }
    }

    public void setList(List<ValueItem> list){
        this.list = list;
    }
}
