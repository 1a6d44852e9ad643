/*
 * Runs the membership-related screens end to end against BackendServer: each test seeds server
 * data, signs in, opens a screen and checks both what it shows and which requests and parameters
 * it sent. Paging tests scroll a list until its adapter holds the expected number of rows and then
 * compare, in order, the page or month parameters the server recorded. Two tests act on the screen
 * while holding the lock on server.lateAnswers, with server.latePath naming the path concerned,
 * and only afterwards idle the looper for those answers, so the screen has moved on or gone by the
 * time they are handled. The private helpers at the end wrap the recurring waits on requests,
 * rows, refresh state and SMS codes.
 */
package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.controller.membership.DividendDetailActivity_;
import com.obroro.baike.controller.membership.MemberCenterActivity;
import com.obroro.baike.controller.membership.MemberCenterActivity_;
import com.obroro.baike.controller.membership.MembershipRecordActivity_;
import com.obroro.baike.controller.my.IdentityVerifyActivity_;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.my.MyCouponActivity_;
import com.obroro.baike.controller.my.SetBankActivity_;
import com.obroro.baike.controller.wallet.BuyCardResultActivity_;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.controller.wallet.RechargeActivity_;
import com.obroro.baike.creditCard.BankChannelActivity_;
import com.obroro.baike.creditCard.CardDetailActivity;
import com.obroro.baike.creditCard.CardDetailActivity_;
import com.obroro.baike.creditCard.CreditCardActivity_;
import com.obroro.baike.creditCard.CreditCardRequestActivity_;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.pref.ACache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** Coupons, member centre, dividends, payout bank card, identity verification and the credit market (J26–J31). */
public class MembershipJobsTest extends JobTest {

    /**
     * Seconds in a day; server times are Unix seconds, so 365 * DAY = 31,536,000 is the year added
     * to an expiry.
     */
    private static final long DAY = 86400;

    @Test
    public void j26_couponsListAndExchangeACode() {
        // Registers the exchange code "BK30" on the server before sign-in, so the exchange below
        // is accepted; the 30 is what later shows up in tv_freetime.
        server.addCouponCode("BK30", 30, 7);
        signIn(PHONE);
        MyCouponActivity_ a = open(MyCouponActivity_.class);
        // Waiting for the first list load keeps the exchange below from racing it.
        awaitRequest("/home/User/couponList.html");
        // With the code field still empty the exchange is refused on the screen with a toast; no
        // request is sent, which the count of one below confirms.
        click(a, R.id.btn_exchange);
        assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_invitation)).setText("BK30");
        click(a, R.id.btn_exchange);
        awaitText(a, R.id.tv_freetime, "30");
        // Exactly one exchange request: the empty attempt never reached the server.
        assertEquals(1, server.requests("/home/User/exchangeCoupon.html").size());
        // The screen's result reports the coupon count as text, so the caller can show it without
        // asking the server again.
        assertEquals("1张", shadowOf(a).getResultIntent().getStringExtra("count"));
    }

    @Test
    public void j26_unreadableCouponListShowsAnError() {
        // The coupon list path is set as server.emptyPath, so its answer cannot be read and the
        // screen has to fall back to the app's no-network message.
        server.emptyPath = "/home/User/couponList.html";
        signIn(PHONE);
        open(MyCouponActivity_.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.error_not_network).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void couponListLoadsEachPageOnce() {
        // 41 coupons need three list requests; the assertion below expects pages 1, 2 and 3, each
        // asked once.
        for (int i = 0; i < 41; i++) server.addCoupon(PHONE, 10, 7);
        signIn(PHONE);
        MyCouponActivity_ a = open(MyCouponActivity_.class);
        scrollThrough((RecyclerView) a.findViewById(R.id.rv_coupon), 41);
        // A page asked twice, or a fourth page asked after the end, would show up in this list and
        // fail the comparison.
        assertEquals("[1, 2, 3]", pagesAsked("/home/User/couponList.html", "p2_PageIndex"));
    }

    @Test
    public void j27_memberCentreUpgradesANormalMemberToVip() {
        // Status and balance are seeded before memberCentre signs in, so both the sign-in and the
        // level read already see them.
        server.setUserStatus(PHONE, 3);
        server.setBalance(PHONE, 200);
        MemberCenterActivity_ a = memberCentre();
        assertEquals("普通会员", text(a, R.id.tv_member_level));
        click(a, R.id.bt_member_upgrade);
        // The confirm button of the upgrade dialog; performClick runs its handler at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The result code is set only once the upgrade has gone through, so it serves as
                // the signal that the server answered.
                return shadowOf(a).getResultCode() == MemberCenterActivity.RESULT_MEMBER_CHANGE;
            }
        });
        assertEquals("VIP会员", text(a, R.id.tv_member_level));
        // The result intent carries the new level as a serialized MemberLevel, read back by
        // level().
        assertEquals("1", level(shadowOf(a).getResultIntent()).getR1_Level());
        // The expected expiry is now in Unix seconds plus 365 days, turned back into milliseconds
        // for Date and formatted as yyyy-MM-dd, the way the description shows it.
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date((System.currentTimeMillis() / 1000 + 365 * DAY) * 1000));
        assertTrue(text(a, R.id.tv_member_description).contains(end));
    }

    @Test
    public void j27_dividendMemberSeesOnePanelAndRenewsAnExpiredLevel() {
        server.setUserStatus(PHONE, 3);
        // Level 2 with an expiry a day in the past, so the button below renews the level rather
        // than upgrading it.
        server.setLevel(PHONE, 2, System.currentTimeMillis() / 1000 - DAY);
        server.addBonus(PHONE, 2.5);
        MemberCenterActivity_ a = memberCentre();
        assertEquals("分红会员", text(a, R.id.tv_member_level));
        awaitText(a, R.id.tv_member_center_total, "2.5");
        // A dividend member sees exactly one panel in member_center_differ.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.member_center_differ)).getChildCount());
        click(a, R.id.bt_member_upgrade);
        // Renewal starts the recharge screen with an amount of 999 instead of upgrading in place.
        Intent renew = nextStarted(a);
        assertEquals(RechargeActivity_.class.getName(), renew.getComponent().getClassName());
        assertEquals(999.0f, renew.getFloatExtra(RechargeActivity.AMOUNT, 0), 0.001f);
        // The renewed level, as RechargeActivity passes on the pay result's.
        MemberLevel renewed = new MemberLevel();
        // Expiry a year ahead in Unix seconds, the value the result intent must carry on
        // afterwards.
        renewed.setR1_Level("2");
        renewed.setR3_Etime(System.currentTimeMillis() / 1000 + 365 * DAY);
        // receiveResult calls onActivityResult as if the recharge screen had finished with
        // RESULT_OK and the renewed level; the idle that follows runs the updates it posts.
        shadowOf(a).receiveResult(renew, Activity.RESULT_OK, new Intent().putExtra(MemberCenterActivity.keyMemberIdentity, renewed));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one panel after the renewal: the level's panel is replaced, not added a second
        // time.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.member_center_differ)).getChildCount());
        assertEquals(MemberCenterActivity.RESULT_MEMBER_CHANGE, shadowOf(a).getResultCode());
        // The member centre passes the renewed expiry on unchanged in its own result.
        assertEquals(renewed.getR3_Etime(), level(shadowOf(a).getResultIntent()).getR3_Etime());
        // startActivity is recorded at once, so nextStarted can read the records screen right
        // after performClick without idling.
        a.findViewById(R.id.dividend_record).performClick();
        assertEquals(MembershipRecordActivity_.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void j28_dividendRecordsAndTheirMonthlyDetail() {
        server.setUserStatus(PHONE, 3);
        // Expiry a day ahead, so the level is still valid.
        server.setLevel(PHONE, 2, System.currentTimeMillis() / 1000 + DAY);
        server.addBonus(PHONE, 2.5);
        signIn(PHONE);
        MembershipRecordActivity_ a = open(MembershipRecordActivity_.class);
        awaitText(a, R.id.dividend_value, "+2.5元");
        click(a, R.id.bonus_detail);
        // The detail screen is opened with the very intent the records screen started, so it
        // receives the same extras.
        DividendDetailActivity_ d = open(DividendDetailActivity_.class, nextStarted(a));
        awaitText(d, R.id.dividend_value, "+2.5元");
        // Switching to next month sends a second request, for month 2.
        click(d, R.id.dividend_rb_next_month);
        awaitText(d, R.id.tv_msg, "本月暂无分红明细");
        // Months asked in order: this month on opening, then month 2 after the switch, with no
        // repeat.
        assertEquals("[1, 2]", pagesAsked("/Home/User/cashDetails.html", "p3_Month"));
        // 22 more bonuses plus the first give 23 rows; scrollThrough on a fresh records screen
        // requires all 23 and no more to load.
        for (int i = 0; i < 22; i++) server.addBonus(PHONE, 1);
        scrollThrough((RecyclerView) open(MembershipRecordActivity_.class).findViewById(R.id.dividend_recycler_view), 23);
    }

    @Test
    public void dividendDetailPagesThroughTheMonthAndRefreshesFromItsFirstPage() {
        // 21 rows take two pages, so the refresh further down makes the recorded pages 1, 2 and
        // then 1 again.
        for (int i = 0; i < 21; i++) server.addBonus(PHONE, 1);
        signIn(PHONE);
        DividendDetailActivity_ d = open(DividendDetailActivity_.class);
        RecyclerView rv = d.findViewById(R.id.dividend_detail_recycler_view);
        scrollThrough(rv, 21);
        // A pull starts from the top of the list, so the list is scrolled back first.
        rv.scrollToPosition(0);
        final SwipeRefreshLayout swipe = d.findViewById(R.id.dividend_detail_swipe_refresh);
        swipe.setRefreshing(true); // as a pull does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) d.getFragmentManager().findFragmentById(R.id.dividend_detail_container)).onRefresh();
        awaitRequestCount("/Home/User/cashDetails.html", 3);
        assertEquals("[1, 2, 1]", pagesAsked("/Home/User/cashDetails.html", "p2_PageIndex"));
        // The spinner has to stop and the layout be enabled again, or the user could not pull a
        // second time.
        awaitPullable(swipe);
    }

    /** This month's answer, come in while next month is shown, is there when this month is shown again (it was dropped). */
    @Test
    public void dividendDetailKeepsAMonthAnsweredWhileAway() {
        server.addBonus(PHONE, 2.5);
        signIn(PHONE);
        // Answers on the cash-details path are the late ones here.
        server.latePath = "/Home/User/cashDetails.html";
        DividendDetailActivity_ d;
        // Both months are opened and requested while this lock is held; their answers are handled
        // only after it is released.
        synchronized (server.lateAnswers) {
            d = open(DividendDetailActivity_.class);
            click(d, R.id.dividend_rb_next_month);
            // Two requests: this month on opening, next month after the switch.
            awaitRequestCount("/Home/User/cashDetails.html", 2);
        }
        idleAwhile(); // both answers come in
        // Switching back must show this month's value from the answer that came in while next
        // month was on screen.
        click(d, R.id.dividend_rb_this_month);
        awaitText(d, R.id.dividend_value, "+2.5元");
    }

    /** A pull on the dividend records ends with its answer: the spinner stops and the list can be pulled again. */
    @Test
    public void dividendRecordsCanBePulledAgain() {
        signIn(PHONE);
        MembershipRecordActivity_ a = open(MembershipRecordActivity_.class);
        awaitRequest("/Home/User/getCashDetails.html");
        SwipeRefreshLayout swipe = a.findViewById(R.id.dividend_swipe_refresh);
        swipe.setRefreshing(true); // as a pull does before it calls the listener
        // The activity itself is the refresh listener, so onRefresh is called on it directly.
        a.onRefresh();
        // A second request shows that the pull really asked again.
        awaitRequestCount("/Home/User/getCashDetails.html", 2);
        awaitPullable(swipe);
    }

    /** Recreated on next month, the screen keeps one fragment per month, next month's asking for month 2. */
    @Test
    public void dividendDetailRecreatedKeepsItsMonths() {
        signIn(PHONE);
        // A controller is built directly here rather than through open, because the test needs
        // recreate().
        ActivityController<DividendDetailActivity_> screen = Robolectric.buildActivity(DividendDetailActivity_.class).setup();
        click(screen.get(), R.id.dividend_rb_next_month);
        awaitRequestCount("/Home/User/cashDetails.html", 2);
        // recreate() destroys and rebuilds the activity; the rebuilt screen asks for both months
        // again, giving four requests in all.
        screen.recreate();
        awaitRequestCount("/Home/User/cashDetails.html", 4);
        // After recreation the container holds a single fragment, not one left over plus a new
        // one.
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.dividend_detail_container)).getChildCount());
        int nextMonths = 0;
        // Counts month-2 requests: one before recreation and one after, so exactly two.
        for (BackendServer.Request r : server.requests("/Home/User/cashDetails.html"))
            if ("2".equals(r.params.getString("p3_Month"))) nextMonths++;
        assertEquals(2, nextMonths);
    }

    @Test
    public void j29_payoutBankCardIsNamedFromItsNumberAndSaved() {
        signIn(PHONE);
        SetBankActivity_ a = open(SetBankActivity_.class);
        // The stored card is loaded first, so its answer has arrived before the typing below.
        awaitRequest("/Home/User/getUserBank.html");
        EditText number = a.findViewById(R.id.set_bank_bank_no);
        // The number field gets focus and then loses it to the owner field; the bank name is
        // expected to be filled in by the time the focus has moved.
        number.requestFocus();
        number.setText("6222020200001234567");
        a.findViewById(R.id.set_bank_owner_name).requestFocus();
        assertEquals("工商银行", text(a, R.id.tv_bank_name));
        ((EditText) a.findViewById(R.id.set_bank_owner_name)).setText("张三");
        number.requestFocus();
        // A second number is typed and confirm pressed while the number field still has focus, yet
        // the saved bank name matches this number, not the first.
        number.setText("6217000010001234567");
        click(a, R.id.set_bank_confirm);
        awaitRequest("/Home/User/saveBank.html");
        BackendServer.Request saved = server.requests("/Home/User/saveBank.html").get(0);
        // The bank name is sent with the save as p3_BankName.
        assertEquals("建设银行", saved.params.getString("p3_BankName"));
        // A new screen loads the saved card back from the server and names the bank from it again.
        SetBankActivity_ again = open(SetBankActivity_.class);
        awaitText(again, R.id.set_bank_bank_no, "6217000010001234567");
        assertEquals("建设银行", text(again, R.id.tv_bank_name));
    }

    /** A save answered after the screen is gone shows nothing (it threw on the detached form). */
    @Test
    public void j29_saveAnsweredAfterTheScreenIsGone() {
        signIn(PHONE);
        // Built directly so the test can take the activity through pause, stop and destroy itself.
        ActivityController<SetBankActivity_> screen = Robolectric.buildActivity(SetBankActivity_.class).setup();
        SetBankActivity_ a = screen.get();
        ((EditText) a.findViewById(R.id.set_bank_bank_no)).setText("6217000010001234567");
        ((EditText) a.findViewById(R.id.set_bank_owner_name)).setText("张三");
        // The save answer is held back by the lock below.
        server.latePath = "/Home/User/saveBank.html";
        synchronized (server.lateAnswers) {
            click(a, R.id.set_bank_confirm);
            awaitRequest("/Home/User/saveBank.html");
            // The screen is destroyed while its save answer is still held back.
            screen.pause().stop().destroy();
        }
        // The test passes when handling the late answer on the destroyed screen throws nothing.
        idleAwhile(); // the answer comes in
    }

    @Test
    public void j30_identityVerificationRefusesAMalformedIdAndVerifies() {
        // Status 2 before verification; afterwards the cached status is expected to be "3".
        server.setUserStatus(PHONE, 2);
        signIn(PHONE);
        IdentityVerifyActivity_ a = open(IdentityVerifyActivity_.class);
        ((EditText) a.findViewById(R.id.et_realname)).setText("张三");
        ((EditText) a.findViewById(R.id.et_idcard)).setText("110105199003071238");
        // The first id number is refused on the screen with a format toast before any request is
        // made.
        click(a, R.id.btn_confirm);
        assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_idcard)).setText("11010519491231002x");
        // The second number, ending in a lower-case x, is accepted.
        click(a, R.id.btn_confirm);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        // The trailing x reaches the server upper-cased.
        assertEquals("11010519491231002X", server.requests("/home/login/checkID.html").get(0).params.getString("p3_IdCard"));
        // Verification rewrites cache key "0", the same key signIn filled.
        assertEquals("3", ACache.get(app).getAsString("0"));
        // The result screen is opened with the intent the verification screen started and shows
        // the new member's message.
        BuyCardResultActivity_ result = open(BuyCardResultActivity_.class, nextStarted(a));
        assertEquals("恭喜您成为普通会员", text(result, R.id.buy_card_result));
    }

    @Test
    public void j31_creditMarketFromBankToCardApplication() {
        // The credit market is opened without signing in.
        CreditCardActivity_ market = open(CreditCardActivity_.class);
        RecyclerView banks = market.findViewById(R.id.rv_credit_card_list);
        RecyclerView loans = market.findViewById(R.id.rv_credit_loan_list);
        awaitRows(loans, 1);
        loans.getChildAt(0).performClick();
        Intent loan = nextStarted(market);
        // The loan row carries channel id 201, and station id -1 as its station.
        assertEquals(201L, loan.getLongExtra(CardDetailActivity.KEY_CHANNEL_ID, 0));
        assertEquals(-1L, loan.getLongExtra(CardDetailActivity.KEY_STATION_ID, 0));
        CardDetailActivity_ loanDetail = open(CardDetailActivity_.class, loan);
        awaitText(loanDetail, R.id.tv_detail_name, "信用贷款");
        // The bank list has to show two rows before the first one is tapped.
        awaitRows(banks, 2);
        banks.getChildAt(0).performClick();
        BankChannelActivity_ channels = open(BankChannelActivity_.class, nextStarted(market));
        assertEquals("招商银行信用卡", text(channels, R.id.tv_bank_name));
        RecyclerView rows = channels.findViewById(R.id.rv_bancke_channel);
        awaitRows(rows, 1);
        rows.getChildAt(0).performClick();
        CardDetailActivity_ detail = open(CardDetailActivity_.class, nextStarted(channels));
        awaitText(detail, R.id.tv_detail_name, "招商银行信用卡");
        // The card detail lays out two content sections.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.content_layout)).getChildCount());
        apply(detail);
        // The card application sends the channel from the bank list, 101, and product 1.
        BackendServer.Request applied = server.requests("/credit/open/apply/card").get(0);
        assertEquals("101", applied.params.getString("channel_id"));
        assertEquals("1", applied.params.getString("productId"));
        apply(loanDetail);
        // Applying for the loan leaves the card count at one: loans go to their own path, with
        // product id 201.
        assertEquals(1, server.requests("/credit/open/apply/card").size());
        assertEquals("201", server.requests("/loan/open/loan/apply").get(0).params.getString("productId"));
    }

    /** Applies from a product's detail as a user does (the code from the SMS); waits until the form closes. */
    private void apply(CardDetailActivity_ detail) {
        // The request button on the detail starts the application form.
        click(detail, R.id.btn_card_request);
        final CreditCardRequestActivity_ form = open(CreditCardRequestActivity_.class, nextStarted(detail));
        ((EditText) form.findViewById(R.id.et_request_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_request_id_card)).setText("11010519491231002X");
        ((EditText) form.findViewById(R.id.et_request_mobile)).setText(PHONE);
        // Asks for the SMS code; awaitSmsCode then waits until the server has generated it.
        click(form, R.id.tv_request_send_code);
        ((EditText) form.findViewById(R.id.et_request_code)).setText(awaitSmsCode());
        click(form, R.id.btn_request_submit);
        // The form closes only once the application has been accepted.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
    }

    /** The member centre as the app opens it: from my centre, once it has the level from the server. */
    private MemberCenterActivity_ memberCentre() {
        // Signs in before opening my centre, which needs the session.
        signIn(PHONE);
        MyCenterActivity_ my = open(MyCenterActivity_.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Member centre reads the level that my centre cached under "MEMBER_LEVEL", so it
                // is opened only once that entry exists.
                return ACache.get(app).getAsObject("MEMBER_LEVEL") != null;
            }
        });
        click(my, R.id.layout_member_center);
        // Opened with the intent my centre started, so it receives the same extras as in the app.
        return open(MemberCenterActivity_.class, nextStarted(my));
    }

    private static MemberLevel level(Intent result) {
        // Null when the result intent carries no level.
        return (MemberLevel) result.getSerializableExtra(MemberCenterActivity.keyMemberIdentity);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String awaitSmsCode() {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // null until the app's send-code request has been handled.
                return server.smsCode(PHONE) != null;
            }
        });
        return server.smsCode(PHONE);
    }

    private void awaitRequestCount(final String path, final int n) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least n, so extra requests do not make the wait fail.
                return server.requests(path).size() >= n;
            }
        });
    }

    /** Runs the looper for a second (answers on their way come in). */
    private static void idleAwhile() {
        // With a condition on the clock alone, await simply runs the looper for one second, so
        // answers arriving in that time are handled.
        final long end = System.currentTimeMillis() + 1000;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** Waits until the refresh has ended and a pull can start again. */
    private static void awaitPullable(final SwipeRefreshLayout swipe) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: still refreshing, or disabled, means a new pull could not start.
                return swipe.isEnabled() && !swipe.isRefreshing();
            }
        });
    }

    private static void awaitRows(final RecyclerView rv, final int rows) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount counts laid-out rows, not adapter items, so this waits until rows
                // are actually shown.
                return rv.getChildCount() >= rows;
            }
        });
    }

    /** Scrolls the list to its end, as a user does, until it holds the given number of rows; then no more. */
    private static void scrollThrough(final RecyclerView rv, final int rows) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                if (rv.getAdapter() == null) return false; // set with the first answer
                // Scrolling to the last item is what makes the adapter ask for the next page.
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                // idleFor moves the looper clock on by 50 ms, so delayed load-more work runs as
                // well.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size() >= rows;
            }
        });
        // Two more seconds of looper time after the count is reached let any extra load run; the
        // equality below then catches a page loaded twice or past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(rows, ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size());
    }

    /** The values of one parameter the app sent to a path, in order. */
    private String pagesAsked(String path, String key) {
        List<String> pages = new ArrayList<String>();
        // In the order the server recorded them, so both repeats and order show in the string.
        for (BackendServer.Request r : server.requests(path)) pages.add(r.params.getString(key));
        return pages.toString();
    }
}
