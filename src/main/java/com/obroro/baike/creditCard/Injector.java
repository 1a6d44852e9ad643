/*
 * Static factory through which the creditCard screens obtain their helpers, request makers,
 * listeners and list, so the screens work with interfaces while the concrete classes stay here.
 * Several methods take an interface and act only when the object behind it is the concrete type
 * this class creates: updateHelper and updateData do nothing for any other implementation. The
 * refresh and load-more adapters wrap the app's own listener interfaces in the library callbacks.
 */
package com.obroro.baike.creditCard;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.common.recyclerview.OnLoadMoreListener;
import com.obroro.baike.common.recyclerview.OnRefreshListener;
import com.obroro.baike.creditCard.data.IMarketList;
import com.obroro.baike.creditCard.data.MarketList;
import com.obroro.baike.creditCard.data.netModel.CreditBankListModel;
import com.obroro.baike.creditCard.data.netModel.CreditLoanModel;
import com.obroro.baike.creditCard.views.CardClickListener;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.core.CallerMaker;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Creates the credit-market parts for the creditCard screens: the CreditApiHelper, the request
 * makers, the list click listeners and the market list.
 */
public class Injector {

    private static final String TAG = "Injector";

    private Injector() {
    }

    /**
     * The credit helper of a screen, posting through that screen's ApiHelper.
     */
    public static CreditApiHelper getApiHelper(ApiHelper apiHelper) {
        // A new CreditHelper on every call; a screen keeps the one it gets and rebinds it later
        // with updateHelper.
        return new CreditHelper(apiHelper);
    }

    /**
     * Binds the helper again to the screen's ApiHelper (called from onResume).
     */
    public static void updateHelper(ApiHelper apiHelper, CreditApiHelper helper) {
        // Any other CreditApiHelper implementation is left unchanged.
        if (helper instanceof CreditHelper) {
            ((CreditHelper) helper).setApiHelper(apiHelper);
        }
    }

    /**
     * Maker for the credit calls: a JSON POST (or a GET) to the URL as given.
     */
    public static CallerMaker.IMaker getCreditMaker() {
        // With a null path only the path part of the log line is dropped; requests are built the
        // same way.
        return new CreditMaker(null);
    }

    /**
     * The same maker, for the calls under one credit path (logged with it).
     */
    public static CallerMaker.IMaker getCreditMaker(String path) {
        return new CreditMaker(path);
    }

    public static void setRefreshListener(SwipeRefreshLayout refreshLayout, final OnRefreshListener listener) {
        // Forwards the swipe gesture to the app's listener.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public static void setLoadMore(BaseQuickAdapter adapter, final OnLoadMoreListener listener) {
        // Forwards the adapter's load-more request to the app's listener.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                listener.onLoadMore();
            }
        });
    }

    /**
     * A bank channel row opens CardDetailActivity_ with its channel id and station id.
     */
    public static ChannelClickListener getChannelClickListener(RecyclerView recyclerView, IStationGetter getter) {
        // Channel rows carry both ids, so the getter is used as it is.
        ChannelClickListener listener = new ChannelClickListener(recyclerView);
        listener.setChannelGetter(getter);
        return listener;
    }

    /**
     * A loan row opens CardDetailActivity_ with its channel id and no station id (-1).
     */
    public static CardClickListener getLoanClickListener(RecyclerView recyclerView, final IChannelGetter getter) {
        ChannelClickListener listener = new ChannelClickListener(recyclerView);
        // Loan rows have no station, so the same ChannelClickListener is reused with a getter that
        // always answers -1, which the request form reads as a loan application.
        listener.setChannelGetter(new IStationGetter() {
            @Override
            public long getStationId(int position) {
                return -1;
            }

            @Override
            public long getChannelId(int position) {
                return getter.getChannelId(position);
            }
        });
        return listener;
    }

    /**
     * A bank row opens BankChannelActivity_ for that bank.
     */
    public static CardClickListener getBankCardListener(RecyclerView recyclerView, IBankIdGetter getter) {
        BankCardClickListener listener = new BankCardClickListener(recyclerView);
        listener.setBankIdGetter(getter);
        return listener;
    }

    /**
     * The list shared by the bank and loan grids, built from whichever reply came first.
     */
    public static IMarketList getMarketList(CreditBankListModel bankListModel, CreditLoanModel loanModel) {
        return new MarketList(bankListModel, loanModel);
    }

    public static void updateData(IMarketList list, CreditBankListModel model) {
        // Only a MarketList takes new data; any other IMarketList stays as it is.
        if (list instanceof MarketList) {
            ((MarketList) list).setData(model);
        }
    }

    /**
     * Loan counterpart of the bank overload above, with the same type check.
     */
    public static void updateData(IMarketList list, CreditLoanModel model) {
        if (list instanceof MarketList) {
            ((MarketList) list).setData(model);
        }
    }

    /**
     * Shows the text view only when it has text to show.
     */
    public static void wrapShow(String text, String tag, TextView textView) {
        if (textView == null) {
            return;
        }
        // Only visibility changes here and the view's text is left as it is; GONE also frees the
        // view's layout space.
        boolean empty = TextUtils.isEmpty(text);
        textView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            // The tag only labels the log line.
            Log.d(TAG, tag + ": nothing to show");
        }
    }

    /**
     * Builds the OkHttp call for a credit request; the path field only labels the log line.
     */
    private static class CreditMaker implements CallerMaker.IMaker {
        private final String path;

        CreditMaker(String path) {
            this.path = path;
        }

        @Override
        public Call make(OkHttpClient client, MediaType JSON, String url, String jsonString) {
            Log.d(TAG, "credit call " + (path == null ? "" : path + " ") + url);
            // The body is the JSON string as given, under the passed media type, and no headers
            // are added.
            return client.newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, jsonString)).build());
        }

        @Override
        public Call makeGet(OkHttpClient client, String url) {
            Log.d(TAG, "credit call " + (path == null ? "" : path + " ") + url);
            // GET variant: no body, same logging.
            return client.newCall(new Request.Builder().url(url).get().build());
        }
    }
}
