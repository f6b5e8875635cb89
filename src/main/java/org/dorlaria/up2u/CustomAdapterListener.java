package org.dorlaria.up2u;

/**
 * Receives the +/- clicks of a RecyclerAdapter row.
 */
public interface CustomAdapterListener {
    void onClickMinusBtn(RecyclerAdapter.ViewHolder holder, int position);

    void onClickPlusBtn(RecyclerAdapter.ViewHolder holder, int position);
}
