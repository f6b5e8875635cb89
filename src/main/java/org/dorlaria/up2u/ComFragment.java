/*
 * Keeps a count for each item on the card while the seller presses + and -, and hands the counts
 * to SellerView on checkout. RecyclerAdapter reports the button presses through
 * CustomAdapterListener with the row position. That position indexes both mlAmounts and
 * SellerView's item map, so both must keep the same order.
 */
package org.dorlaria.up2u;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods tab of SellerView: the card's items, with +/- to pick how many of each are sold.
 */
public class ComFragment extends Fragment implements CustomAdapterListener {
    private SellerView sellerView;
    /**
     * One count per item position, all reset to 0 whenever the view is created.
     */
    private final List<Integer> mlAmounts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_com, container, false);
        // The fragment only works inside a SellerView, because the cast throws in any other
        // activity.
        sellerView = (SellerView) getActivity();
        mlAmounts.clear();
        for (int i = 0; i < sellerView.getItemMap().size(); i++) {
            mlAmounts.add(0);
        }

        RecyclerView listView = view.findViewById(R.id.recyclerView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new RecyclerAdapter(sellerView.getItemMap(), this));

        Button checkoutBtn = view.findViewById(R.id.checkoutBtn);
        checkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the counts along with the number of items, which is also the length of
                // mlAmounts.
                sellerView.checkoutBtn(v, mlAmounts, sellerView.getItemMap().size());
            }
        });
        return view;
    }

    @Override
    public void onClickMinusBtn(RecyclerAdapter.ViewHolder holder, int position) {
        // Counts stop at 0.
        if (mlAmounts.get(position) > 0) {
            mlAmounts.set(position, mlAmounts.get(position) - 1);
        }
        // The row is redrawn even when the count stays the same at a limit.
        holder.setBuyAmount(mlAmounts.get(position).toString());
    }

    @Override
    public void onClickPlusBtn(RecyclerAdapter.ViewHolder holder, int position) {
        // Counts stop at the amount the card holds: with 3 Rice on the card, a fourth + leaves the
        // count at 3.
        if (mlAmounts.get(position) < sellerView.getItemMap().get(position).getAmount()) {
            mlAmounts.set(position, mlAmounts.get(position) + 1);
        }
        holder.setBuyAmount(mlAmounts.get(position).toString());
    }
}
