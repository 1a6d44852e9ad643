/*
 * Binds bank channel entries to list rows that show a name, a description and an image, and passes
 * row clicks to one listener. Each bind hides the divider on the last row and gives only the first
 * row a top margin. It also shortens long names and descriptions by character count and sizes the
 * description view from the text length. Sizes are written in dp and turned into pixels with the
 * screen density read once in the constructor.
 */
package com.obroro.baike.creditCard.views;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.R;
import com.obroro.baike.creditCard.data.BaseBankChannel;
import com.obroro.baike.util.ImageLoaderManager;

import java.util.List;

public class BankChannelAdapter extends BaseQuickAdapter<BaseBankChannel,BaseViewHolder>{

    private float density;

    private View.OnClickListener onClickListener;

    public BankChannelAdapter(int layoutResId, List<BaseBankChannel> datas, Resources resources){
        super(layoutResId,datas);
        // Pixels per dp: a density of 2.0 turns 163dp into 326 pixels.
        density = resources.getDisplayMetrics().density;
    }


    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        BaseViewHolder viewHolder = super.createBaseViewHolder(view);
        // Attached once per holder when it is created. The field is read at click time, so a
        // listener set or replaced later still applies, and with none set a click does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListener!=null){
                    onClickListener.onClick(view);
                }
            }
        });
        return viewHolder;
    }


    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener =onClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, BaseBankChannel item) {
        View baseLine = helper.getView(R.id.channel_base_line);
        if(baseLine!=null){
            // The last item is judged against the current data size: with 5 items, only position 4
            // hides the divider.
            if(helper.getAdapterPosition() == getData().size()-1 ){//is last item
                baseLine.setVisibility(View.GONE);
            }else{
                baseLine.setVisibility(View.VISIBLE);
            }
        }
        // Only position 0 gets the 11dp top margin; a holder rebound to another position loses it.
        // The cast assumes the item is laid out by a RecyclerView.
        if(helper.getLayoutPosition() == 0 ){
            ViewGroup.LayoutParams layoutParams = helper.itemView.getLayoutParams();
            RecyclerView.LayoutParams itemLP = (RecyclerView.LayoutParams) layoutParams;
            itemLP.topMargin = (int)(11 * density);
            helper.itemView.setLayoutParams(itemLP);
        }else{
            ((RecyclerView.LayoutParams) helper.itemView.getLayoutParams()).topMargin = 0;
        }
        TextView tvCardName =(TextView) helper.getView(R.id.tv_card_name);
        TextView tvCardDescription =(TextView) helper.getView(R.id.tv_card_description);
        ImageView ivBankCard =(ImageView) helper.getView(R.id.iv_bank_card);

        // The layout must supply all three views, or the first bind throws.
        if(tvCardName==null){
            throw new RuntimeException("tv_card_name not set");
        }
        if(tvCardDescription==null){
            throw new RuntimeException("tv_card_description not set");
        }
        if(ivBankCard==null){
            throw new RuntimeException("iv_bank_card not set");
        }

        // Names of up to 22 characters show whole. Longer ones keep 19 characters plus three dots,
        // so a 30-character name becomes 22 characters. A null name goes straight to setText.
        if(item.getCardName()==null || item.getCardName().length()<=22){
            tvCardName.setText(item.getCardName());
        }else {
            tvCardName.setText(item.getCardName().substring(0,19));
            tvCardName.append("...");
        }

        String description = item.getDescription();
        ViewGroup.MarginLayoutParams layoutParams=null;
        // A null description throws at contains and is only logged, so the width is left alone and
        // the text is set to null. If the params are not margin params, the text shows without
        // newlines and uncut.
        try{
            //删除介绍信息中的换行符，避免影响后面按长度的计算
            if(description.contains("\n")){
                description = description.replaceAll("\n","");
            }
            layoutParams =(ViewGroup.MarginLayoutParams) tvCardDescription.getLayoutParams();

            // Text of up to 39 characters gets a 163dp width and 40 to 51 characters gets 218dp.
            // Longer text keeps 48 characters plus three dots, so 60 characters become 51, the
            // middle band's limit.
            int len=description.length();
            if(len<=39){
                if(layoutParams!=null) layoutParams.width= (int)(163*density);
            }else if(len<=51){
                if(layoutParams!=null) layoutParams.width= (int)(218*density);
            }else{
                if(layoutParams!=null) layoutParams.width= (int)(218*density);
                description=description.substring(0,48);
                description=description.concat("...");
            }
        }catch (NullPointerException e){
            Log.w(TAG, "convert: description is null");
        }catch (ClassCastException e){
            Log.w(TAG, "convert: can not cast to MarginLayoutParams");
        }
        // The width was changed on the params object; setting it back makes the view lay out
        // again.
        if(layoutParams!=null)tvCardDescription.setLayoutParams(layoutParams);
        tvCardDescription.setText(description);

        ImageLoaderManager.setLoadPhoto(item.getImageUrl(),ivBankCard);
    }



}
