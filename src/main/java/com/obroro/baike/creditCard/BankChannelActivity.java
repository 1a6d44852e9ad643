/*
 * Shows the paged card channels of one bank. getBundle reads the bank id and name from the bundle
 * nested in the intent, and initUi registers the request maker and asks CreditApiHelper for page
 * 1. The shared callback either replaces the list for page 1 or appends to it for later pages.
 * onRefresh resets currentIndex to 1 and onLoadMore advances it; each failed request steps it back
 * by one. Swipe refresh stays disabled from each request until its callback runs.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.recyclerview.OnLoadMoreListener;
import com.obroro.baike.common.recyclerview.OnRefreshListener;
import com.obroro.baike.creditCard.data.BaseBankChannel;
import com.obroro.baike.creditCard.data.netModel.BankChannelModel;
import com.obroro.baike.creditCard.views.BankChannelAdapter;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.CallerMaker;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_bank_channel)
public class BankChannelActivity extends BaseBackActivity implements OnRefreshListener, OnLoadMoreListener {

    /**
     * Keys shared with BankCardClickListener, which fills the nested bundle under KEY_BUNDLE.
     */
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_BUNDLE = "bundle";
    public static final String KEY_BANK_NAME = "bank_name";

    @ViewById(R.id.tv_bank_name) TextView tvBankName;
    @ViewById(R.id.channel_swipe_refresh) SwipeRefreshLayout refreshLayout;
    @ViewById(R.id.rv_bancke_channel) RecyclerView rvBankChannel;

    private BankChannelAdapter adapter;
    private CreditApiHelper helper;
    private String bankName;
    /**
     * 1-based page number of the request in flight or last loaded; onLoadMore bumps it before
     * requesting and the callback undoes that on failure.
     */
    private int currentIndex = 1;
    /**
     * One-element list holding bankId, built by getBundle; stays null when the intent carries no
     * KEY_BUNDLE.
     */
    private List<Long> channelList;
    CallerMaker.IMaker maker = Injector.getCreditMaker();
    /**
     * -1 until getBundle runs; 0 if the nested bundle lacks KEY_CHANNEL_ID.
     */
    long bankId = -1L;

    List<BaseBankChannel> baseBankChannels = new ArrayList<>();

    final String TAG = BankChannelActivity.class.getSimpleName();

    protected ApiCallback<BankChannelModel> callback;


    /**
     * initAdapter runs before setLoadMore, which needs the adapter. getBundle runs before the
     * title is set and before getList, because both read bankName and channelList.
     */
    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, 0xFFFFFFFF, true);
        Injector.setRefreshListener(refreshLayout, this);
        initAdapter();
        Injector.setLoadMore(adapter, this);
        getBundle();
        tvBankName.setText(bankName);

        helper = Injector.getApiHelper(apiHelper);
        // The maker is put under this path's key here and again in onResume, so it is in place
        // each time the screen returns to the front.
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/credit/open/apply/card/channel"), maker);
        getList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Injector.updateHelper(apiHelper, helper);
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/credit/open/apply/card/channel"), maker);
    }

    protected void initAdapter() {
        adapter = new BankChannelAdapter(R.layout.bank_channel_item, baseBankChannels, getResources());
        // The getter guards positions: with 3 rows, position 5 yields channel id 0 and station id
        // -1. A valid position yields that row's channel id and the screen's bankId as station id.
        adapter.setOnClickListener(Injector.getChannelClickListener(rvBankChannel, new IStationGetter() {
            @Override
            public long getChannelId(int position) {
                if (baseBankChannels == null || baseBankChannels.isEmpty()) {
                    return 0;
                }

                if (position >= 0 && position < baseBankChannels.size()) {
                    return baseBankChannels.get(position).getChannelId();
                }

                return 0;
            }

            @Override
            public long getStationId(int position) {
                if (baseBankChannels == null || baseBankChannels.isEmpty()) {
                    return -1;
                }

                if (position >= 0 && position < baseBankChannels.size()) {
                    return bankId;
                }

                return -1;
            }
        }));
        rvBankChannel.setLayoutManager(new LinearLayoutManager(this));
        rvBankChannel.setAdapter(adapter);
    }

    protected void getBundle() {
        Intent intent = getIntent();
        // Without KEY_BUNDLE nothing is set, leaving bankName null, bankId -1 and channelList null
        // for the request; a key present with a null bundle throws.
        if (intent.hasExtra(KEY_BUNDLE)) {

            Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);

            if (bundle == null) {
                throw new RuntimeException("bundle not set from intent");
            }

            bankName = bundle.getString(KEY_BANK_NAME);
            bankId = bundle.getLong(KEY_CHANNEL_ID, 0L);
            channelList = new ArrayList<>(1);
            channelList .add(bankId);
        }
    }

    private void getList() {
        // Blocks swipe refresh until the callback re-enables it, so a swipe cannot start another
        // request while this one is pending.
        disableRefresh();
        // Built once and reused for every page; it reads currentIndex when the response arrives,
        // not when the request was made.
        if (callback == null) {
            defineCallBack();
        }

        helper.getBankChannel(channelList, currentIndex, "正在获取卡列表", getHttpUIDelegate(), callback);
    }

    protected void defineCallBack() {
        callback = new ApiCallback<BankChannelModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BankChannelModel model) {
                super.onApiCallback(response, model);

                enableRefresh();
                // HTTP failure or a null model shows nothing and falls through to the page
                // rollback below.
                if (!response.isSuccessful() || model == null) {

                } else {

                    if (model.getStatus() == 200) {
                        List<BankChannelModel.BankChannel> list = model.getResult();
                        // An empty page turns load-more off and returns without the rollback, so
                        // currentIndex stays on that empty page.
                        if (list == null || list.isEmpty()) {
                            disableLoadMore();
                        } else {
                            // Page 1 replaces the list, which covers a refresh; later pages
                            // append, so 10 rows plus a 10-row page 2 give 20.
                            if (currentIndex == 1) {
                                baseBankChannels.clear();
                                baseBankChannels.addAll(list);
                            } else {
                                baseBankChannels.addAll(list);
                            }
                            showList(baseBankChannels);
                            enableLoadMore();
                        }
                        return;
                    } else {
                        // A non-200 status shows the server message, turns load-more off and falls
                        // through to the rollback.
                        toast(model.getMessage());
                        disableLoadMore();
                    }
                }

                // Undoes the increment from onLoadMore so the next attempt asks for the same page,
                // e.g. 3 back to 2. A failed page 1 drops to 0, and onRefresh sets it back to 1.
                if (currentIndex > 0) {
                    currentIndex--;
                }
            }
        };
    }

    private void showList(List<BaseBankChannel> channels) {
        adapter.setNewData(channels);
    }

    protected void disableLoadMore() {
        adapter.setEnableLoadMore(false);
    }

    protected void enableLoadMore() {
        adapter.setEnableLoadMore(true);
    }

    @Override
    public void onRefresh() {
        // Hides the spinner at once; disableRefresh in getList then blocks swipes until the
        // response.
        refreshLayout.setRefreshing(false);
        currentIndex = 1;
        getList();
    }

    protected void disableRefresh() {
        refreshLayout.setEnabled(false);
    }

    protected void enableRefresh() {
        Log.i(TAG, "enableRefresh: ");
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onLoadMore() {
        // Advances first so getList requests the next page; the callback steps back if that
        // request fails.
        currentIndex++;
        getList();
    }
}
