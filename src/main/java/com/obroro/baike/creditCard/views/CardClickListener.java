/*
 * Turns a click on a row view into that row's adapter position and passes it to solveClick, which
 * by default only logs it.
 */
package com.obroro.baike.creditCard.views;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class CardClickListener implements View.OnClickListener {

    final String TAG = "CardClickListener";
    protected RecyclerView recyclerView;

    public CardClickListener(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
    }

    @Override
    public void onClick(View view) {
        // The view must be a direct child of recyclerView, or getChildViewHolder throws.
        int position = recyclerView.getChildViewHolder(view).getAdapterPosition();
        solveClick(position);
    }

    protected void solveClick(int position){
        Log.i(TAG, "onClick: position "+position);
    }

}
