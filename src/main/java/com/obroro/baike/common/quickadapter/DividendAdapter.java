/*
 * Binds dividend records into rows. For the record layout, each item's time in seconds becomes a
 * yyyy-MM-dd date, and its price goes into a gain or a spend template chosen by sign. The
 * constructor reads both templates from string resources once, so convert only has to substitute.
 * getEmptyView is a separate static helper that inflates an empty-state view holding a message.
 */
package com.obroro.baike.common.quickadapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.model.BaseDividendData;

import java.text.SimpleDateFormat;
import java.util.List;

public class DividendAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<BaseDividendData, com.chad.library.adapter.base.BaseViewHolder> {
    private Context context;
    private int resourceId;
    private SimpleDateFormat sdf;
    private String priceFormatGain;
    private String priceFormatLoose;

    public DividendAdapter(Context context, int layoutResId, List<BaseDividendData> data) {
        super(layoutResId, data);

        this.context = context;
        resourceId = layoutResId;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        priceFormatGain = context.getString(R.string.dividend_value_gain);
        priceFormatLoose = context.getString(R.string.dividend_value_loose);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder viewHolder, BaseDividendData item) {
        // Only the record layout is filled in; an adapter built with any other layout id leaves
        // its rows as inflated.
        if (resourceId == R.layout.item_dividend_record) {
            try {
                //时间、分红或支出
                long longDate = item.getTime() * 1000L;//秒到毫秒
                // SimpleDateFormat.format takes the boxed long as a Number of milliseconds since
                // the epoch.
                String time = sdf.format(longDate);
                if (!TextUtils.isEmpty(time)) {
                    viewHolder.setText(R.id.dividend_time, time);
                }
                String valueText = String.valueOf(item.getPrice());
                if (!TextUtils.isEmpty(valueText)) {
                    //正数为获取 负数为支出
                    String pricing = Float.parseFloat(valueText) >= 0 ? priceFormatGain.replace("*", valueText) : priceFormatLoose.replace("*", valueText);
                    viewHolder.setText(R.id.dividend_value, pricing);
                }
            } catch (NumberFormatException e) {
                Log.i("mTag", "onBindViewHolder: " + e.getMessage());
            }
        }
    }

    /**
     * The view is inflated without attaching it to viewGroup, which only supplies layout
     * parameters, and msg is written into its tv_msg text.
     */
    public static View getEmptyView(String msg, Activity activity, ViewGroup viewGroup) {
        View emptyView = activity.getLayoutInflater().inflate(R.layout.layout_credit_empty_view, viewGroup, false);
        TextView tv_msg = (TextView) emptyView.findViewById(R.id.tv_msg);
        tv_msg.setText(msg);
        return emptyView;
    }
}
