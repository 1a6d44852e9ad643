/*
 * Drives the wallet and payment screens end to end against the in-process server inherited from
 * JobTest. Each test sets the user's status, balance or card days on the server, signs in, then
 * follows every started intent into the next screen. A payment is settled outside the app's
 * looper: tapPay clicks, payNextOrder polls the server for a new order number and marks it paid,
 * and only then does started let the app go on. The After hook puts PayTask back to "6001", so a
 * "9000" never carries into the next test.
 */
package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.controller.my.DepositActivity_;
import com.obroro.baike.controller.my.IdentityVerifyActivity_;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.my.VerifyFinishActivity_;
import com.obroro.baike.controller.wallet.*;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.model.CreateOrderModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.Refer;
import com.obroro.baike.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

/** Wallet and payment jobs J19-J25 (wallet, balance, top-up, deposit, refund, monthly card, pay result). */
public class WalletJobsTest extends JobTest {

    /**
     * Tests count requests to this path to tell which page's answer has arrived, for example two
     * requests once page 2 has been asked for.
     */
    private static final String PAY_DETAIL = "/Home/User/rechargeDetails.html";

    @After
    public void unpaidAgain() {
        // Runs after every test. The status set through PayTask.setResultStatus outlives the test,
        // so without this line a paying test would make the next test's first Alipay call answer
        // "9000".
        PayTask.setResultStatus("6001");
    }

    @Test
    public void j19_walletShowsBalanceDepositAndCardDays() {
        // Status 3 is the status the refund test reaches after paying the deposit, which is why
        // the wallet shows a 199.00 deposit here.
        server.setUserStatus(PHONE, 3);
        server.setBalance(PHONE, 12.5);
        server.addCardDays(PHONE, 30);
        signIn(PHONE);
        MyWalletActivity_ wallet = open(MyWalletActivity_.class);
        // The balance of 12.5 is shown with two decimals and the 元 suffix, so it reads 12.50元.
        awaitText(wallet, R.id.tv_balance, "12.50元");
        awaitText(wallet, R.id.deposit_amount, "199.00元");
        awaitText(wallet, R.id.card_bag_time, "剩余30天");
    }

    /** A status without the balance and a user info without money (none cached) leave the wallet running. */
    @Test
    public void j19_walletTakesAnswersWithoutBalanceOrMoney() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        // Keys added to omitted are dropped from the server's answers. The wallet must still fill
        // in the deposit when both the balance and the money fields are missing.
        server.omitted.add("r3_Balance");
        server.omitted.add("r2_Money");
        MyWalletActivity_ wallet = open(MyWalletActivity_.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ACache.get(app).getAsObject("user_info") != null; // the user info answer is in
            }
        });
        awaitText(wallet, R.id.deposit_amount, "199.00元");
    }

    /** Both tabs; the pay tab pages by 20, and a pull to refresh after loading more shows page 1 again. */
    @Test
    public void j20_balanceAndPagedTransactionTabs() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        // Twenty-five top-ups of 10 give a balance of 250.00 and one row more than a page of 20.
        // Page 2 therefore holds 5 rows.
        for (int i = 0; i < 25; i++) paidOrder("10", 1);
        MyWalletActivity_ wallet = open(MyWalletActivity_.class);
        click(wallet, R.id.layout_balance);
        BalanceActivity_ balance = open(BalanceActivity_.class, nextStarted(wallet));
        awaitText(balance, R.id.tv_balance_value, "250.00");
        awaitText(balance, R.id.tv_pay_value, "250.00元");
        click(balance, R.id.tv_detail);
        WalletDetailActivity_ detail = open(WalletDetailActivity_.class, nextStarted(balance));
        // The first tab lists consumption, and it is empty because only top-ups exist.
        awaitText(detail, R.id.tv_msg, "暂无消费明细");
        click(detail, R.id.rb_pay);
        View pay = detail.findViewById(R.id.pay_layout);
        final RecyclerView list = pay.findViewById(R.id.fragment_detail);
        awaitRows(list, 20);
        assertEquals("支付宝充值", text(row(list, 0), R.id.tv_action));
        // Reaching row 20, the end of page 1, triggers load-more, which brings the list to 25
        // rows.
        list.scrollToPosition(20);
        awaitRows(list, 25);
        list.scrollToPosition(0);
        // A pull after load-more must start again from page 1. The await below holds until the
        // data size changes away from 25. The last request must then carry page index "1", and the
        // list must hold 20 rows again.
        pull((SwipeRefreshLayout) pay.findViewById(R.id.fragment_refresh));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((BaseQuickAdapter) list.getAdapter()).getData().size() != 25;
            }
        });
        List<BackendServer.Request> pages = server.requests("/Home/User/rechargeDetails.html");
        assertEquals("1", pages.get(pages.size() - 1).params.getString("p2_PageIndex"));
        assertEquals(20, ((BaseQuickAdapter) list.getAdapter()).getData().size());
    }

    /** The back key on the balance hands its balance to the wallet. */
    @Test
    @Config(shadows = ResultAtFinish.class)
    public void j20_balanceBackKeyHandsBalanceToWallet() {
        // ResultAtFinish is active for this test, so the wallet can only update if the balance
        // screen sets its result before it starts finishing.
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        MyWalletActivity_ wallet = open(MyWalletActivity_.class);
        awaitText(wallet, R.id.tv_balance, "0.00元");
        // The server's balance changes only after the wallet has shown 0.00元. The wallet can
        // therefore reach 12.50元 only through the balance screen's result.
        server.setBalance(PHONE, 12.5);
        click(wallet, R.id.layout_balance);
        Intent toBalance = nextStarted(wallet);
        BalanceActivity_ balance = open(BalanceActivity_.class, toBalance);
        awaitText(balance, R.id.tv_balance_value, "12.50");
        balance.onBackPressed();
        // Robolectric does not pass results between activities. The balance screen's result code
        // and intent are handed to the wallet by hand, together with the intent that started the
        // balance screen.
        shadowOf(wallet).receiveResult(toBalance, shadowOf(balance).getResultCode(), shadowOf(balance).getResultIntent());
        assertEquals("12.50元", text(wallet, R.id.tv_balance));
    }

    /** Answers without data show no records (they threw). */
    @Test
    public void j20_transactionsWithoutDataShowNoRecords() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        // With "data" dropped from every answer, both tabs must show their empty message instead
        // of rows.
        server.omitted.add("data");
        WalletDetailActivity_ detail = open(WalletDetailActivity_.class);
        awaitText(detail, R.id.tv_msg, "暂无消费明细");
        click(detail, R.id.rb_pay);
        // BaseQuickAdapter counts its empty view as one item, so waiting for one row waits for the
        // empty message to be laid out.
        awaitRows((RecyclerView) detail.findViewById(R.id.pay_layout).findViewById(R.id.fragment_detail), 1);
        assertEquals("暂无充值明细", text(detail.findViewById(R.id.pay_layout), R.id.tv_msg));
    }

    /** A page of more without rows keeps the rows shown and a tap on the footer asks again; with all pages in, a pull refreshes. */
    @Test
    public void j20_transactionRowsOutliveAFailedPage() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        for (int i = 0; i < 25; i++) paidOrder("10", 1);
        WalletDetailActivity_ detail = open(WalletDetailActivity_.class);
        click(detail, R.id.rb_pay);
        View pay = detail.findViewById(R.id.pay_layout);
        final RecyclerView list = pay.findViewById(R.id.fragment_detail);
        final SwipeRefreshLayout swipe = pay.findViewById(R.id.fragment_refresh);
        awaitData(list, 20);
        // From here, page 2 arrives without its row list. Load-more fails, and the 20 rows already
        // shown must stay.
        server.omitted.add("r1_DetailList");
        list.scrollToPosition(20);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests(PAY_DETAIL).size() == 2 && swipe.isEnabled(); // page 2's answer is in
            }
        });
        assertEquals(20, ((BaseQuickAdapter) list.getAdapter()).getData().size());
        // Answers are complete again, so the retry from the footer returns page 2's 5 rows.
        server.omitted.clear();
        list.scrollToPosition(20); // the footer: no height once failed, in the stand-in adapter
        await(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // The helper idles the looper itself because the footer only appears after a
                // layout pass.
                return row(list, 20) != null; // the footer
            }
        });
        // Clicking the failed footer asks for page 2 again. That is the third request to
        // PAY_DETAIL.
        row(list, 20).performClick();
        list.scrollToPosition(20);
        awaitData(list, 25);
        // With all 25 rows loaded, reaching the end asks for no further page and shows the
        // all-loaded toast instead.
        list.scrollToPosition(25);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "已加载完所有数据".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        list.scrollToPosition(0);
        pull(swipe);
        awaitData(list, 20);
        // The requests so far are page 1, the failed page 2 and the retried page 2. The pull's
        // request at index 3 must ask for page 1.
        assertEquals("1", server.requests(PAY_DETAIL).get(3).params.getString("p2_PageIndex"));
    }

    /** The pay tab's view built again (its fragment detached and attached) shows page 1 once; detached, it leaves its container. */
    @Test
    public void j20_transactionTabBuiltAgainShowsItsRowsOnce() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        paidOrder("10", 1);
        paidOrder("20", 1);
        WalletDetailActivity_ detail = open(WalletDetailActivity_.class);
        click(detail, R.id.rb_pay);
        ViewGroup pay = detail.findViewById(R.id.pay_layout);
        final RecyclerView list = pay.findViewById(R.id.fragment_detail);
        awaitData(list, 2);
        // Keeps the current data list object. A reload replaces it, so a change of identity proves
        // that page 1 was fetched again.
        final List<?> shown = ((BaseQuickAdapter) list.getAdapter()).getData();
        FragmentManager fm = detail.getSupportFragmentManager();
        // The pay tab's fragment is tagged "1". Detaching it must empty pay_layout, or a later
        // attach would leave two copies of its view.
        fm.beginTransaction().detach(fm.findFragmentByTag("1")).commitNow();
        assertEquals(0, pay.getChildCount());
        fm.beginTransaction().attach(fm.findFragmentByTag("1")).commitNow();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((BaseQuickAdapter) list.getAdapter()).getData() != shown; // page 1 again
            }
        });
        // Two rows, not four. The rebuilt view loads page 1 once instead of appending it to the
        // rows it had.
        assertEquals(2, ((BaseQuickAdapter) list.getAdapter()).getData().size());
    }

    /** Recreated on the pay tab, the screen keeps one fragment per tab, the pay one listing top-ups. */
    @Test
    public void j20_transactionsRecreatedKeepTheirTabs() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        paidOrder("10", 1);
        // Built through an ActivityController so the same screen can be recreated, as after a
        // configuration change.
        ActivityController<WalletDetailActivity_> screen = Robolectric.buildActivity(WalletDetailActivity_.class).setup();
        click(screen.get(), R.id.rb_pay);
        awaitData((RecyclerView) screen.get().findViewById(R.id.pay_layout).findViewById(R.id.fragment_detail), 1);
        screen.recreate();
        RecyclerView list = screen.get().findViewById(R.id.pay_layout).findViewById(R.id.fragment_detail);
        awaitData(list, 1);
        // There are two tabs, so two fragments. Recreation must reuse the restored fragments
        // rather than add new ones.
        assertEquals(2, screen.get().getSupportFragmentManager().getFragments().size());
        assertEquals("支付宝充值", text(row(list, 0), R.id.tv_action));
    }

    /** A tap again unselects the amount (nothing ordered); Alipay answers unpaid first; paid, the result is shown. */
    @Test
    public void j21_topUpPaysThroughAlipayAndShowsResult() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        BalanceActivity_ balance = open(BalanceActivity_.class);
        awaitEnabled(balance, R.id.balance_pay);
        click(balance, R.id.balance_pay);
        RechargeActivity_ recharge = open(RechargeActivity_.class, nextStarted(balance));
        // Tapping the second amount twice selects it and then unselects it. Pay must then refuse
        // with a toast and create no order.
        tap(amounts(recharge), 1);
        tap(amounts(recharge), 1);
        click(recharge, R.id.btn_pay);
        assertEquals("请选择或输入支付金额", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("/home/Order/addOrder.html").isEmpty());
        // Selected again. PayTask still answers "6001", so this pay ends with the failure toast.
        tap(amounts(recharge), 1);
        click(recharge, R.id.btn_pay);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "支付失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // From here Alipay answers "9000". The unpaid order's number is kept so that payNextOrder
        // waits for a newer order.
        PayTask.setResultStatus("9000");
        String unpaid = server.lastOrderNo();
        tapPay(recharge, R.id.btn_pay);
        String no = payNextOrder(unpaid);
        PayResultActivity_ result = open(PayResultActivity_.class, started(recharge));
        // The second amount tile is 20, shown on the result as ¥20.00.
        assertEquals("¥20.00", text(result, R.id.tv_amount));
        assertEquals("支付宝", text(result, R.id.tv_payment));
        assertEquals("充值", text(result, R.id.tv_type));
        // The result screen checks the order with the server, using the number that was just paid.
        assertEquals(no, server.requests("/home/Order/checkOrder.html").get(0).params.getString("p2_OrderNo"));
    }

    /** A balance the server sends empty leaves the top-up screen's balance unset (it threw). */
    @Test
    public void j21_topUpTakesAnEmptyBalance() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        // These three fields make the server's user-info answer carry r2_Money with the given
        // field value.
        server.fieldPath = "/home/User/getUserInfo.html";
        server.fieldName = "r2_Money";
        server.fieldValue = "";
        RechargeActivity_ recharge = open(RechargeActivity_.class, new Intent(app, RechargeActivity_.class)
                .putExtra(RechargeShowFragment.keyPayType, RechargeActivity.TYPE_RECHARGE));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ACache.get(app).getAsObject("user_info") != null; // cached before the balance is read
            }
        });
        // The balance label keeps its 0元 text because nothing usable was read.
        assertEquals("0元", text(recharge, R.id.recharge_tv_amount));
    }

    /** A new user pays the deposit tier; back on the result, the status "2" asks for the identity check. */
    @Test
    public void j22_depositBoughtThroughMembershipTiersLeadsToIdentityCheck() {
        // Status 1 is a user without a paid deposit, so the deposit screen offers to pay ("缴纳押金").
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        DepositDetailActivity_ deposit = openDepositDetail();
        awaitEnabled(deposit, R.id.deposit_detail_pay);
        assertEquals("缴纳押金", text(deposit, R.id.deposit_detail_pay));
        click(deposit, R.id.deposit_detail_pay);
        MemberShipIdentify_ tiers = open(MemberShipIdentify_.class, nextStarted(deposit));
        RecyclerView rows = tiers.findViewById(R.id.rv_member_identify);
        // The tiers screen lists three tiers. The first one is the deposit tier that is paid
        // below.
        awaitRows(rows, 3);
        row(rows, 0).findViewById(R.id.item_identify_pay).performClick();
        PayResultActivity_ result = payOnRechargeScreen(nextStarted(tiers));
        assertEquals("押金支付", text(result, R.id.tv_type));
        assertEquals("¥199.00", text(result, R.id.tv_amount));
        click(result, R.id.iv_back);
        assertEquals(IdentityVerifyActivity_.class.getName(), started(result).getComponent().getClassName());
    }

    /** A tier whose amount the server sends empty opens no payment (it threw); the others still do. */
    @Test
    public void j22_tierWithEmptyAmountOpensNoPayment() {
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        // The field override targets the deposit tiers' r1_Foregift in the answer. Tapping the
        // first tier must start nothing, while the second tier still opens the recharge screen.
        server.fieldPath = "/Home/User/deposit.html";
        server.fieldName = "r1_Foregift";
        server.fieldValue = "";
        MemberShipIdentify_ tiers = open(MemberShipIdentify_.class);
        RecyclerView rows = tiers.findViewById(R.id.rv_member_identify);
        awaitRows(rows, 3);
        row(rows, 0).findViewById(R.id.item_identify_pay).performClick();
        // getNextStartedActivity returns null when nothing was started, so this proves the tap
        // opened no screen.
        assertNull(shadowOf(tiers).getNextStartedActivity());
        row(rows, 1).findViewById(R.id.item_identify_pay).performClick();
        assertEquals(RechargeActivity_.class.getName(), nextStarted(tiers).getComponent().getClassName());
    }

    /** DepositActivity reads the deposit out of the amounts the login packs under "foregift"; unpaid, it stays for another try. */
    @Test
    public void j22_depositScreenPaysTheDepositOfTheLoginPacking() {
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        DepositActivity_ deposit = open(DepositActivity_.class);
        // The price is shown as a float's string, hence "199.0" with one decimal, unlike the
        // ¥199.00 on the result screen.
        assertEquals("199.0", text(deposit, R.id.tv_price));
        // Alipay must be picked because the screen starts on WeChat.
        click(deposit, R.id.layout_alipay);
        click(deposit, R.id.btn_pay);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "支付失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse("left before the payment", deposit.isFinishing());
        PayTask.setResultStatus("9000");
        // The failed order's number, so that payNextOrder pays only the retry's order.
        String unpaid = server.lastOrderNo();
        tapPay(deposit, R.id.btn_pay);
        payNextOrder(unpaid);
        assertEquals("¥199.00", text(open(PayResultActivity_.class, started(deposit)), R.id.tv_amount));
    }

    /** The deposit screen's WeChat option (its default) hands the order to WeChat and shows WeChat's answer. */
    @Test
    public void j22_depositScreenPaysThroughWeChat() {
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        // Bound before the screen opens, so the screen's bindService reaches this same service
        // instance.
        PayService payService = boundPayService();
        DepositActivity_ deposit = open(DepositActivity_.class);
        click(deposit, R.id.btn_pay);
        payThroughWeChat(payService);
        PayResultActivity_ result = open(PayResultActivity_.class, started(deposit));
        assertEquals("微信", text(result, R.id.tv_payment));
        assertEquals("¥199.00", text(result, R.id.tv_amount));
    }

    /** Without a network the tiers screen tells so (it threw on the missing answer). */
    @Test
    public void j22_tiersOfflineTellNoNetwork() {
        signIn(PHONE);
        // With no active network, the tiers screen must show the no-network toast instead of
        // waiting for an answer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(MemberShipIdentify_.class);
        assertEquals(app.getString(R.string.error_not_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j23_depositRefundCancelAndHistory() {
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        // The deposit is paid as a type 3 order of 199.00, and the status then moves to 3. The
        // deposit screen therefore offers a refund ("退押金") of 199.00.
        paidOrder("199.00", 3);
        server.setUserStatus(PHONE, 3);
        DepositDetailActivity_ deposit = openDepositDetail();
        awaitEnabled(deposit, R.id.deposit_detail_pay);
        assertEquals("退押金", text(deposit, R.id.deposit_detail_pay));
        assertEquals("199.00", text(deposit, R.id.tv_balance_value));
        click(deposit, R.id.deposit_detail_pay);
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog(); // the question, not the loading dialog of the riding check
                return d != null && d.isShowing() && d.findViewById(R.id.btn_confirmd) != null;
            }
        });
        // Confirming the question opens the refund screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        RefundActivity_ refund = open(RefundActivity_.class, started(deposit));
        click(refund, R.id.tv_check_detail);
        RecyclerView list = open(RefundDetailActivity_.class, nextStarted(refund)).findViewById(R.id.list_refund);
        awaitRows(list, 1);
        // The one record is the deposit top-up paid through Alipay.
        assertEquals("充值自支付宝", text(row(list, 0), R.id.tv_action));
        assertEquals("押金充值", text(row(list, 0), R.id.action_extra));
        // Cancelling the refund must close the refund screen. awaitFinishing polls until that
        // happens.
        click(refund, R.id.btn_cancel_refund);
        awaitFinishing(refund);
    }

    /** Records that come after the empty history show on a pull; a line of another type reads as a refund (it threw). */
    @Test
    public void j23_refundHistoryShowsNewRecordsOnAPull() {
        server.setUserStatus(PHONE, 1);
        signIn(PHONE);
        RefundDetailActivity_ detail = open(RefundDetailActivity_.class);
        awaitText(detail, R.id.tv_msg, "暂无押金明细");
        // This record is added after the empty list was shown, so only a pull can bring it in.
        paidOrder("199.00", 3);
        RecyclerView list = detail.findViewById(R.id.list_refund);
        pull((SwipeRefreshLayout) detail.findViewById(R.id.swipeRefresh));
        awaitData(list, 1);
        // A record of type "1" for 199. After the next pull it is at row 0 and must read as a
        // deposit refund.
        server.addDepositRecord(PHONE, "1", 199);
        pull((SwipeRefreshLayout) detail.findViewById(R.id.swipeRefresh));
        awaitData(list, 2);
        assertEquals("押金退款", text(row(list, 0), R.id.action_extra));
    }

    /** 10 card days in the wallet and the card bag; unpaid, one result screen; a paid 30-day card leaves 40, back in the wallet too; the back key leaves the result. */
    @Test
    @Config(shadows = ResultAtFinish.class)
    public void j24_monthlyCardBoughtAddsDays() {
        // ResultAtFinish is active here too, so every days count has to travel as a result that is
        // set before finishing.
        server.setUserStatus(PHONE, 3);
        server.addCardDays(PHONE, 10);
        signIn(PHONE);
        MyWalletActivity_ wallet = open(MyWalletActivity_.class);
        awaitText(wallet, R.id.card_bag_time, "剩余10天");
        wallet.findViewById(R.id.layout_card_bag).performClick();
        Intent toBag = nextStarted(wallet);
        CardBagActivity_ bag = open(CardBagActivity_.class, toBag);
        assertEquals("剩余10天", text(bag, R.id.tv_card_bag_status));
        click(bag, R.id.bt_card_bag_action);
        Intent toBuy = nextStarted(bag);
        BuyCardActivity_ buy = open(BuyCardActivity_.class, toBuy);
        RecyclerView cards = buy.findViewById(R.id.rv_buy_card);
        awaitRows(cards, 2);
        row(cards, 0).performClick();
        click(buy, R.id.buy_card_confirm);
        PayCardActivity_ unpaid = open(PayCardActivity_.class, nextStarted(buy));
        // PayTask still answers "6001". The pay screen finishes and must start exactly one result
        // screen.
        tapPay(unpaid, R.id.rb_alipay);
        awaitFinishing(unpaid);
        // Takes the first result intent off the queue, so the null check below catches any second
        // one.
        started(unpaid);
        assertNull("a second result screen", shadowOf(unpaid).getNextStartedActivity());
        click(buy, R.id.buy_card_confirm);
        Intent toPay = nextStarted(buy);
        PayCardActivity_ pay = open(PayCardActivity_.class, toPay);
        // Alipay answers "9000" from here. before is taken after the unpaid order, so that
        // payNextOrder waits for the new order.
        PayTask.setResultStatus("9000");
        String before = server.lastOrderNo();
        tapPay(pay, R.id.rb_alipay);
        payNextOrder(before);
        final PayResultActivity_ result = open(PayResultActivity_.class, started(pay));
        assertEquals("月卡", text(result, R.id.tv_type));
        await(new Callable<Boolean>() {
            public Boolean call() {
                ImageView icon = result.findViewById(R.id.iv_pay);
                // The success icon appears only once the order check has answered, so the test
                // waits for that drawable resource.
                return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.sunccess_icon;
            }
        });
        // A back key event is dispatched rather than calling onBackPressed, so the result screen's
        // own key handling runs.
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("the back key leaves the result", result.isFinishing());
        awaitFinishing(pay);
        // 10 days plus the 30-day card make 40, handed back under keyCardSituation.
        assertEquals(40, shadowOf(pay).getResultIntent().getIntExtra(CardBagActivity.keyCardSituation, 0));
        // The results are passed by hand from pay to buy to bag. Each uses the intent that started
        // the child, as the system would deliver them.
        shadowOf(buy).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        shadowOf(bag).receiveResult(toBuy, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        assertEquals("剩余40天", text(bag, R.id.tv_card_bag_status));
        click(bag, R.id.iv_back);
        // The back button on the card bag must hand 40 to the wallet.
        shadowOf(wallet).receiveResult(toBag, shadowOf(bag).getResultCode(), shadowOf(bag).getResultIntent());
        assertEquals("剩余40天", text(wallet, R.id.card_bag_time));
    }

    /** While the card's order is on its way the other method can't be picked: one order. */
    @Test
    public void j24_cardOrderTakesOneMethod() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        PayCardActivity_ pay = open(PayCardActivity_.class, new Intent(app, PayCardActivity_.class) // as BuyCardActivity opens it
                .putExtra(PayCardActivity.keyDescription, "月卡").putExtra(PayCardActivity.keyPrice, "20.00")
                .putExtra(PayCardActivity.keyOrderId, "1"));
        // Touches, not clicks. Once the Alipay order is on its way, the WeChat button takes the
        // touch without clicking, so Alipay stays checked.
        touch(pay.findViewById(R.id.rb_alipay));
        touch(pay.findViewById(R.id.rb_weixin));
        assertTrue("the other method taken", ((RadioButton) pay.findViewById(R.id.rb_alipay)).isChecked());
        awaitFinishing(pay);
        // Exactly one addOrder request shows that the second method created no order.
        assertEquals(1, server.requests("/home/Order/addOrder.html").size());
    }

    /** WeChat pays (PayService hands the order to WeChat; WeChat answers WXPayEntryActivity). */
    @Test
    public void j25_weChatCallbackConfirmsTopUp() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        PayService payService = boundPayService();
        RechargeActivity_ recharge = open(RechargeActivity_.class, new Intent(app, RechargeActivity_.class)
                .putExtra(RechargeShowFragment.keyPayType, RechargeActivity.TYPE_RECHARGE)); // as the riding screen opens it
        // The first tile is 10, shown below as ¥10.00. WeChat is picked instead of Alipay.
        tap(amounts(recharge), 0);
        click(recharge, R.id.layout_weixin);
        click(recharge, R.id.btn_pay);
        payThroughWeChat(payService);
        PayResultActivity_ result = open(PayResultActivity_.class, started(recharge));
        assertEquals("微信", text(result, R.id.tv_payment));
        assertEquals("¥10.00", text(result, R.id.tv_amount));
        click(result, R.id.iv_back);
        // From a top-up's result, the back button leads to the wallet.
        assertEquals(MyWalletActivity_.class.getName(), nextStarted(result).getComponent().getClassName());
    }

    /** Alipay handed to PayService with no screen to pay on fails, and the WeChat top-up after it still goes through. */
    @Test
    public void j25_alipayWithoutScreenLeavesPayServiceFree() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        PayService payService = boundPayService();
        // startActionAliPay only queues a service intent. onStartCommand is then run by hand with
        // it while no screen is open. That job must end so the service can still take the WeChat
        // order after it.
        PayService.startActionAliPay(app, "order", "1", "1");
        payService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        RechargeActivity_ recharge = open(RechargeActivity_.class, new Intent(app, RechargeActivity_.class)
                .putExtra(RechargeShowFragment.keyPayType, RechargeActivity.TYPE_RECHARGE));
        tap(amounts(recharge), 0);
        click(recharge, R.id.layout_weixin);
        click(recharge, R.id.btn_pay);
        payThroughWeChat(payService);
        assertEquals("微信", text(open(PayResultActivity_.class, started(recharge)), R.id.tv_payment));
    }

    /** Back on a result: "2" -> "3" after a deposit opens the verify finish; a verified user's VIP ("3" -> "3") leaves. */
    @Test
    public void j25_payResultLeadsOnByStatusChange() {
        // The server holds status 2 while paying. It moves to 3 only after the result is shown, so
        // the change is seen when the back button is pressed.
        server.setUserStatus(PHONE, 2);
        signIn(PHONE);
        PayResultActivity_ result = payOnRechargeScreen(tier(RechargeActivity.TYPE_MEMBER_DEPOSIT, 199f));
        server.setUserStatus(PHONE, 3);
        click(result, R.id.iv_back);
        VerifyFinishActivity_ done = open(VerifyFinishActivity_.class, started(result));
        click(done, R.id.btn_complete);
        assertEquals(MainActivity_.class.getName(), nextStarted(done).getComponent().getClassName());
        // The user is at 3 already, so the VIP payment leaves the status unchanged, and the back
        // button only finishes the result.
        PayResultActivity_ vip = payOnRechargeScreen(tier(RechargeActivity.TYPE_VIP_DEPOSIT, 299f));
        click(vip, R.id.iv_back);
        awaitFinishing(vip);
    }

    // ------------------------------------------------------------------ helpers

    /** As on a device: a result set once the screen is finishing no longer reaches the screen below. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * Drops the result once finishing has begun. A screen that sets its result during finish
         * therefore loses it, and the tests using this shadow catch that.
         */
        @Implementation
        protected void setResult(int code, Intent data) {
            if (!isFinishing()) super.setResult(code, data);
        }
    }

    /** The wallet as my centre opens it (with the member level), then its deposit screen. */
    private DepositDetailActivity_ openDepositDetail() {
        // Opening the centre first caches MEMBER_LEVEL, which the wallet and deposit screens read.
        // The await holds until that answer is in the cache.
        MyCenterActivity_ center = open(MyCenterActivity_.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ACache.get(app).getAsObject("MEMBER_LEVEL") != null;
            }
        });
        click(center, R.id.layout_my_wallet);
        MyWalletActivity_ wallet = open(MyWalletActivity_.class, nextStarted(center));
        click(wallet, R.id.layout_deposit);
        return open(DepositDetailActivity_.class, nextStarted(wallet));
    }

    /** PayService as the screens bind it. */
    private PayService boundPayService() {
        // setupService runs onCreate. The binder from onBind is registered so that every
        // bindService for PayService gets this instance.
        PayService payService = Robolectric.setupService(PayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PayService.class), payService.onBind(null));
        return payService;
    }

    /** PayService takes the screen's WeChat order and hands it to WeChat; the order is paid, and WeChat answers success. */
    private void payThroughWeChat(final PayService payService) {
        // The one-element array lets the anonymous Callable store the intent it found.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each read takes a started service off the queue, so the loop passes over other
                // services until the WeChat action appears.
                started[0] = shadowOf(app).getNextStartedService();
                return started[0] != null && PayService.ACTION_WECHAT_PAY.equals(started[0].getAction());
            }
        });
        // Robolectric does not run started services, so the command is delivered by hand.
        payService.onStartCommand(started[0], 0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return payService.getOrderNo() != null;
            }
        });
        // Marked paid before WeChat's answer, so the app's order check finds the order paid.
        server.markOrderPaid(payService.getOrderNo());
        PayResp resp = new PayResp();
        // errCode 0 is the success code that WXPayEntryActivity receives from WeChat.
        resp.errCode = 0;
        open(WXPayEntryActivity.class).onResp(resp);
    }

    private static RecyclerView amounts(Activity recharge) {
        // Waits for the four amount tiles, because tap needs laid-out rows to find its
        // coordinates.
        RecyclerView list = recharge.findViewById(R.id.rv_check);
        awaitRows(list, 4);
        return list;
    }

    /** Creates an order through the app's ApiHelper and pays it as the payer would; answers its number. */
    private String paidOrder(String money, int type) {
        // Remembered so that payNextOrder can tell the new order from an older one.
        final String before = server.lastOrderNo();
        // Goes through the app's own ApiHelper, so the order reaches the server as the screens
        // would make it. The tests pass type 1 for top-ups and type 3 for the deposit.
        new ApiHelper(app).createOrder(server.userId(PHONE), money, type, "1", "",
                new DefaultHttpUIDelegate(app, new Refer<Toast>()), "", new ApiCallback<CreateOrderModel>());
        return payNextOrder(before);
    }

    /** The recharge screen for a membership tier, as MemberShipIdentify opens it. */
    private Intent tier(String type, float amount) {
        // AMOUNT is the fixed tier amount the recharge screen charges, for example 199 for the
        // member deposit.
        return new Intent(app, RechargeActivity_.class).putExtra(RechargeShowFragment.keyPayType, type)
                .putExtra(RechargeActivity.AMOUNT, amount);
    }

    /** Pays on the recharge screen with Alipay answering paid; answers the result screen it opens. */
    private PayResultActivity_ payOnRechargeScreen(Intent intent) {
        RechargeActivity_ recharge = open(RechargeActivity_.class, intent);
        PayTask.setResultStatus("9000");
        String before = server.lastOrderNo();
        tapPay(recharge, R.id.btn_pay);
        payNextOrder(before);
        return open(PayResultActivity_.class, started(recharge));
    }

    /** Taps pay without running the looper: Alipay's answer must reach the app only after payNextOrder has paid. */
    private static void tapPay(Activity activity, int id) {
        // Nothing between this click and payNextOrder may idle the main looper. started is the
        // first step that does.
        activity.findViewById(id).performClick();
    }

    /** Waits, without running the app's looper, for the app's next order; then pays it as the payer would. */
    private String payNextOrder(String before) {
        // Allows 15 s, polling every 20 ms on the test thread while the app's request runs off the
        // main looper.
        long end = System.currentTimeMillis() + 15000;
        String no;
        // A null number means no order exists yet. A number equal to before means only the older
        // order exists.
        while ((no = server.lastOrderNo()) == null || no.equals(before)) {
            assertTrue("no order", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        server.markOrderPaid(no);
        return no;
    }

    private static Intent started(final Activity activity) {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so successive calls yield
                // successive starts.
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    /** Waits until the view is enabled (the screen enables it once the server's answer is in). */
    private static void awaitEnabled(final Activity activity, final int id) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(id).isEnabled();
            }
        });
    }

    private static void awaitFinishing(final Activity activity) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void awaitRows(final RecyclerView list, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // At least the count, not exactly, and at least one child laid out, so that row
                // can find views by position.
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count && list.getChildCount() > 0;
            }
        });
    }

    /** Waits until the list's adapter holds the number of records. */
    private static void awaitData(final RecyclerView list, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Counts adapter data, not items. Footers and empty views are left out, and the
                // size must match exactly.
                return list.getAdapter() != null && ((BaseQuickAdapter) list.getAdapter()).getData().size() == count;
            }
        });
    }

    private static View row(RecyclerView list, int position) {
        // Returns null when that position is not laid out, which the footer wait relies on.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger tap on a list row (down and up at its centre). */
    private static void tap(RecyclerView list, int position) {
        View r = row(list, position);
        // The centre of the row in the list's coordinates, since getLeft and getTop are measured
        // from the list.
        float x = r.getLeft() + r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, so the gesture stays a tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click work that the touch posted.
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap on a view; a disabled view takes it without a click. */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A finger pulling the list down past the refresh distance; the spinner's animation then ends. */
    private static void pull(SwipeRefreshLayout swipe) {
        // Lets earlier layout and animations settle before the gesture begins.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves from y 40 to 1000 in 60-pixel steps, well past the refresh distance.
        for (int y = 40; y <= 1000; y += 60)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // Robolectric draws no frames, so the end of the spinner's animation is what the screen would report
        try {
            // onAnimationEnd is protected on View, hence the reflection.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++)
                if (swipe.getChildAt(i).getAnimation() != null) end.invoke(swipe.getChildAt(i));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs the refresh listener work that the ended animation posted.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        // Searches the activity's whole decor view, which includes the views of its fragments.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // Fails with ClassCastException if the id is not a TextView, and with NullPointerException
        // if the id is absent.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
