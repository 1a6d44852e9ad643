/*
 * Shows two four-column grids, one of bank cards and one of loan products, fills them from two
 * list requests, and opens a detail screen through click listeners when an item is tapped. initUi
 * runs after the views are bound. It styles the status bar, builds one shared spacing decoration,
 * creates both adapters over bankList and netList, prepares the API helper and then sends both
 * requests. Each response callback merges its model into the shared list object, copies its half
 * into the matching backing list and hands that list to its adapter.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.creditCard.data.BankCard;
import com.obroro.baike.creditCard.data.Card;
import com.obroro.baike.creditCard.data.IMarketList;
import com.obroro.baike.creditCard.data.NetCard;
import com.obroro.baike.creditCard.data.netModel.CreditBankListModel;
import com.obroro.baike.creditCard.data.netModel.CreditLoanModel;
import com.obroro.baike.creditCard.views.CardAdapter;
import com.obroro.baike.creditCard.views.CardClickListener;
import com.obroro.baike.creditCard.views.CardListDecoration;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.CallerMaker;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.StatusUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_credit_card)
public class CreditCardActivity extends BaseActivity {

    /**
     * The same column count is used by both GridLayoutManagers and by the decoration, so the grid
     * and its spacing stay in step.
     */
    final int spanCount = 4;
    final boolean showLog = false;
    final String TAG = CreditCardActivity.class.getSimpleName();

    @ViewById(R.id.rv_credit_card_list)
    RecyclerView rvCreditCard;

    @ViewById(R.id.rv_credit_loan_list)
    RecyclerView rvCreditLoan;

    List<Card> bankList = new ArrayList<>();
    List<Card> netList = new ArrayList<>();

    /**
     * The same maker is registered under two endpoint keys in initData.
     */
    CallerMaker.IMaker maker = Injector.getCreditMaker();
    CreditApiHelper creditHelper;
    private ApiCallback<CreditBankListModel> bankListCallBack;
    private ApiCallback<CreditLoanModel> loanListCallBack;
    /**
     * Both callbacks share this object: whichever response arrives first creates it, and the other
     * one updates it.
     */
    IMarketList<BankCard, NetCard> list;
    private CardAdapter bankCardAdapter;
    private CardAdapter netCardAdapter;
    private CardClickListener bankListListener;
    private CardClickListener loanListListener;

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, Color.WHITE, true);
        float density = getResources().getDisplayMetrics().density;
        // Spacing is 15 dp converted to pixels and truncated, so at density 1.5 the value 22.5 is
        // stored as 22. The top inset is 0.
        CardListDecoration decoration = new CardListDecoration(spanCount)
                .setTop(0).setBottom((int) (density * 15)).setColumnSpace((int) (density * 15))
                .setLeft((int) (density * 15));
        // The adapters must exist before requestList, because the callbacks hand their lists to
        // them.
        initRvBankCard(decoration);
        initRvNetLoan(decoration);
        initData();
        requestList();
    }

    private void initRvBankCard(RecyclerView.ItemDecoration decoration) {
        rvCreditCard.setLayoutManager(new GridLayoutManager(this, spanCount));
        rvCreditCard.addItemDecoration(decoration);
        initBankCardAdapter();
        rvCreditCard.setAdapter(bankCardAdapter);
    }

    private void initRvNetLoan(RecyclerView.ItemDecoration decoration) {
        rvCreditLoan.setLayoutManager(new GridLayoutManager(this, spanCount));
        rvCreditLoan.addItemDecoration(decoration);
        initLoanAdapter();
        rvCreditLoan.setAdapter(netCardAdapter);
    }

    private void initLoanAdapter() {
        // The adapter is built over netList itself, which the loan callback clears and refills.
        netCardAdapter = new CardAdapter(R.layout.bank_list_item, netList);
        loanListListener = Injector.getLoanClickListener(rvCreditLoan, new IChannelGetter() {
            @Override
            public long getChannelId(int position) {
                // An out-of-range position, or an item that is not a NetCard, falls through to the
                // error log and returns 0.
                if (position < 0 || position >= netList.size()) {

                } else {
                    Card card = netList.get(position);
                    if (card instanceof NetCard) {
                        NetCard loan = (NetCard) card;
                        return loan.getChennelId();
                    }
                }
                Log.e("mTag", getClass().getSimpleName() + "get channel Id failed    ",
                        new RuntimeException("get channel Id failed "));
                return 0;
            }
        });
        netCardAdapter.setOnClickListener(loanListListener);
    }

    private void initBankCardAdapter() {
        bankCardAdapter = new CardAdapter(R.layout.bank_list_item, bankList);
        // Both getters guard the position the same way as the loan getter. On failure getBankId
        // returns 0 and getBankName returns the placeholder "未知".
        bankListListener = Injector.getBankCardListener(rvCreditCard, new IBankIdGetter() {
            @Override
            public long getBankId(int position) {
                if (position < 0 || position >= bankList.size()) {

                } else {
                    Card card = bankList.get(position);
                    if (card instanceof BankCard) {
                        BankCard bank = (BankCard) card;
                        return bank.getBankId();
                    }
                }
                Log.e("mTag", getClass().getSimpleName() + "get channel Id failed    ",
                        new RuntimeException("get channel Id failed "));
                return 0;
            }

            @Override
            public String getBankName(int position) {
                if (position < 0 || position >= bankList.size()) {

                } else {
                    Card card = bankList.get(position);
                    if (card instanceof BankCard) {
                        BankCard bank = (BankCard) card;
                        return bank.getName();
                    }
                }
                Log.e("mTag", getClass().getSimpleName() + "get channel Id failed    ",
                        new RuntimeException("get channel Id failed "));
                return "未知";
            }
        });
        bankCardAdapter.setOnClickListener(bankListListener);
    }

    void initData() {
        // creditHelper is obtained from the inherited apiHelper and is pushed back into Injector
        // on every onResume.
        creditHelper = Injector.getApiHelper(apiHelper);
        // Both endpoint keys are built by CreditHelper.getKey and map to the same maker.
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/credit/open/apply/card/bank"), maker);
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/loan/open/loan/product/price"), maker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetReferences();
    }

    /**
     * The thread gets the handler only when both of them exist.
     */
    void resetReferences() {
        Injector.updateHelper(apiHelper, creditHelper);
        if (initThread != null && handler != null) {
            initThread.setHandler(handler);
        }
    }


    /**
     * Each callback is created once and reused for later calls. The two requests go out one after
     * the other, and their responses are handled independently.
     */
    public void requestList() {
        if (!canRequest()) {
            return;
        }
        if (bankListCallBack == null) {
            bankCallBackReceiver();
        }
        creditHelper.getBankList("正在获取信用卡列表", getHttpUIDelegate(), bankListCallBack);
        if (loanListCallBack == null) {
            loanCallBackReceiver();
        }
        creditHelper.getLoanList("正在获取信用贷款列表", getHttpUIDelegate(), loanListCallBack);
    }

    public void bankCallBackReceiver() {
        bankListCallBack = new ApiCallback<CreditBankListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreditBankListModel result) {
                super.onApiCallback(response, result);
                // Three checks run in order: transport failure, missing body, then a status other
                // than 200. Any of them logs and leaves the bank grid as it was.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "onApiCallback: response failed");
                    return;
                }
                if (result == null) {
                    Log.w(TAG, "onApiCallback: data is null ");
                    return;
                }
                if (result.getStatus() != 200) {
                    Log.i(TAG, "onApiCallback: request failed");
                    return;
                }
                // If this is the first response, the shared list is created with null for the loan
                // model; later responses update it.
                if (list == null) {
                    list = (IMarketList<BankCard, NetCard>) Injector.getMarketList(result, null);
                } else {
                    Injector.updateData(list, result);
                }
                // The list is cleared before refilling so only the latest entries show; a null or
                // empty bank list in the model leaves the grid empty.
                bankList.clear();
                if (list.getBankList() != null && list.getBankList().size() > 0) {
                    bankList.addAll(list.getBankList());
                }
                updateBankAdapter(bankList);

            }
        };
    }

    public void loanCallBackReceiver() {
        loanListCallBack = new ApiCallback<CreditLoanModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreditLoanModel result) {
                super.onApiCallback(response, result);
                if (!response.isSuccessful()) {
                    Log.w(TAG, "onApiCallback: response failed");
                    return;
                }
                if (result == null) {
                    Log.w(TAG, "onApiCallback: data is null ");
                    return;
                }
                // These are the same guards as in the bank callback; only a body with status 200
                // reaches the update below.
                if (result.getStatus() != 200) {
                    Log.i(TAG, "onApiCallback: request failed");
                    return;
                }
                // If the bank response has not arrived yet, the shared list is created with null
                // for the bank model.
                if (list == null) {
                    list = (IMarketList<BankCard, NetCard>) Injector.getMarketList(null, result);
                } else {
                    Injector.updateData(list, result);
                }
                netList.clear();
                if (list.getNetList() != null && list.getNetList().size() > 0) {
                    netList.addAll(list.getNetList());
                }
                updateNetAdapter(netList);

            }
        };
    }

    private void updateNetAdapter(List<Card> netList) {
        for (Card card : netList) {
            Log.d(TAG, "updateNetAdapter: net card name " + card.getName());
        }
        // The list passed in is the netList field, the same list the adapter was built with.
        netCardAdapter.setNewData(netList);
    }

    void updateBankAdapter(List<Card> bankList) {
        for (Card card : bankList) {
            Log.d(TAG, "updateBankAdapter: bank card name " + card.getName());
        }
        bankCardAdapter.setNewData(bankList);
    }

    /**
     * Returns true, so requestList always sends both requests.
     */
    private boolean canRequest() {
        return true;
    }

    // ==================== Thread ===============================
    InitThread initThread;
    /**
     * run does nothing. The thread holds the handler only through a weak reference, so it does not
     * keep the handler alive.
     */
    static class InitThread extends Thread {
        WeakReference<MyHandler> weakReference;
        @Override
        public void run() {
        }

        public void setHandler(MyHandler handler) {
            // The first handler is kept while it is still reachable; a new one replaces it only
            // when none was set or the old one was collected.
            if (weakReference == null || weakReference.get() == null) {
                weakReference = new WeakReference<MyHandler>(handler);
            }
        }
    }

    // ==================== handler ===============================
    private static class MyHandler extends Handler {

    }

    private MyHandler handler;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending callback and message before the reference is
            // dropped.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (bankListListener != null) {
            bankListListener = null;
        }
    }
}
