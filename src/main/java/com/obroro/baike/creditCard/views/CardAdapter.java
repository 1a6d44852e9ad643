/*
 * Binds Card entries to rows that show the name text and a logo image loaded from the card's logo
 * value, and passes every row click to one listener. The click handler is attached once per
 * holder, on its convert view. It reads the listener field at click time, so a listener set after
 * the list is shown still works, and with no listener a click is ignored.
 */
package com.obroro.baike.creditCard.views;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.R;
import com.obroro.baike.creditCard.data.Card;
import com.obroro.baike.util.ImageLoaderManager;

import java.util.List;

public class CardAdapter extends BaseQuickAdapter<Card,BaseViewHolder> {

    private View.OnClickListener onClickListener;

    public CardAdapter(int layoutResId, List<Card> datas) {
        super(layoutResId, datas);
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener =onClickListener;
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        BaseViewHolder viewHolder = super.createBaseViewHolder(view);
        viewHolder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListener!=null){
                    onClickListener.onClick(view);
                }
            }
        });
        return  viewHolder;
    }

    @Override
    protected void convert(BaseViewHolder helper, Card item) {
        helper.setText(R.id.tv_bank_Name,item.getName());

        ImageView ivCardLogo = (ImageView) helper.getView(R.id.iv_card_logo);
        // The layout must contain the logo view, or the first bind throws.
        if(ivCardLogo==null){
            throw new RuntimeException("R.id.iv_card_log is not set at the item view !");
        }
        ImageLoaderManager.setLoadPhoto(item.getLogo(),ivCardLogo);
    }
}
