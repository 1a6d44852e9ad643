/*
 * Opens CardDetailActivity_ for a tapped row. It reads the channel id and station id for that
 * position from the getter set through setChannelGetter and puts them in the intent as
 * "channel_id" and "station_id".
 */
package com.obroro.baike.creditCard;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obroro.baike.creditCard.views.CardClickListener;

public class ChannelClickListener extends CardClickListener {
    private final String TAG = ChannelClickListener.class.getSimpleName();

    public ChannelClickListener(RecyclerView rv) {
        super(rv);
    }

    private IStationGetter channelGetter;

    @Override
    protected void solveClick(int position) {
        super.solveClick(position);
        // setChannelGetter must be called before the first click; otherwise the click throws.
        if (channelGetter == null) {
            throw new RuntimeException("channel getter is null");
        }
        long id = channelGetter.getChannelId(position);
        Intent intent = new Intent(recyclerView.getContext(), CardDetailActivity_.class);
        intent.putExtra("channel_id",id);
        intent.putExtra("station_id",channelGetter.getStationId(position));
        recyclerView.getContext().startActivity(intent);
    }

    public void setChannelGetter(IStationGetter channelGetter) {
        this.channelGetter = channelGetter;
    }

    final boolean showLog = false;
}
