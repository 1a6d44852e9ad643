/*
 * Runs my centre and the screens it links to end to end against BackendServer, checking displayed
 * text, started activities and the parameters the server recorded. Screen-to-screen flows are
 * driven by hand: an activity's started intent is taken with nextStarted, the callee is opened
 * with it, and answer passes the callee's result back to the caller, so every onActivityResult
 * path is exercised without the system. List checks read the text of the rows actually laid out,
 * joined by "|", and tapRow sends real touch events rather than calling a listener. The paging
 * test seeds 45 entries per list and requires each list to ask pages 1, 2, 3 once, in order.
 */
package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.baike.controller.callcenter.UserServiceActivity_;
import com.obroro.baike.controller.membership.MemberCenterActivity_;
import com.obroro.baike.controller.my.ChangePhoneActivity_;
import com.obroro.baike.controller.my.CreditActivity;
import com.obroro.baike.controller.my.CreditActivity_;
import com.obroro.baike.controller.my.CreditHistoryActivity_;
import com.obroro.baike.controller.my.InviteFriendActivity;
import com.obroro.baike.controller.my.InviteFriendActivity_;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.my.MyMsgActivity_;
import com.obroro.baike.controller.my.MyRouteActivity_;
import com.obroro.baike.controller.my.NicknameActivity_;
import com.obroro.baike.controller.my.PersonalDataActivity_;
import com.obroro.baike.controller.my.RouteDetailActivity;
import com.obroro.baike.controller.my.SettingActiviy_;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.controller.wallet.MyWalletActivity_;
import com.obroro.baike.creditCard.CreditCardActivity_;
import com.obroro.baike.model.RouteDetailModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.BackendServer;

/** J32–J37: my centre, personal data, credit, messages, routes, invitation. */
public class MyCenterJobsTest extends JobTest {

    /**
     * Bike number the seeded rides use; its price is set per test.
     */
    private static final String BIKE = "8800000001";

    @Test
    public void j32_myCentreShowsUserAndOpensItsLinks() {
        server.setUserStatus(PHONE, 3);
        // A level expiry 30 days ahead, in Unix seconds.
        long end = System.currentTimeMillis() / 1000 + 30 * 86400L;
        server.setLevel(PHONE, 1, end);
        signIn(PHONE);
        MyCenterActivity_ centre = open(MyCenterActivity_.class);
        // The phone is shown masked, with the status and the credit score under it.
        awaitText(centre, R.id.btn_info, "138****8000\n已认证 信用分 100"); // no cached user yet
        awaitText(centre, R.id.member_expire, "会员有效期至 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(end * 1000)));
        // links and screens are paired by index: clicking links[i] must start screens[i].
        int[] links = {R.id.layout_my_wallet, R.id.layout_my_route, R.id.iv_setting, R.id.layout_guide,
                R.id.layout_my_msg, R.id.layout_invitation, R.id.layout_member_center, R.id.layout_my_credit, R.id.iv_photo};
        Class<?>[] screens = {MyWalletActivity_.class, MyRouteActivity_.class, SettingActiviy_.class,
                UserServiceActivity_.class, MyMsgActivity_.class, InviteFriendActivity_.class,
                MemberCenterActivity_.class, CreditCardActivity_.class, PersonalDataActivity_.class};
        for (int i = 0; i < links.length; i++) {
            click(centre, links[i]);
            // nextStarted consumes the intent, so each check sees only the screen the latest click
            // started.
            assertEquals(screens[i].getName(), nextStarted(centre).getComponent().getClassName());
        }
        // Saving a nickname caches the user, which the next visit to my centre shows.
        NicknameActivity_ nick = open(NicknameActivity_.class);
        type(nick, R.id.et_nickname, "阿杰#7号");
        click(nick, R.id.tv_conserve);
        await(finished(nick));
        // the next visit shows the cached user with the status from sign-in; the photo opens personal data
        centre = open(MyCenterActivity_.class);
        // The cached nickname replaces the masked phone, and no credit score is shown.
        awaitText(centre, R.id.btn_info, "阿杰#7号\n已认证");
        click(centre, R.id.iv_photo);
        assertEquals(PersonalDataActivity_.class.getName(), nextStarted(centre).getComponent().getClassName());
    }

    @Test
    public void j33_personalDataUploadsAvatarAndChangesNicknameAndPhone() throws Exception {
        signIn(PHONE);
        server.setUserStatus(PHONE, 3);
        final PersonalDataActivity_ data = open(PersonalDataActivity_.class);
        awaitText(data, R.id.tv_phone, PHONE);

        // avatar: the selector starts the system picker, whose answer is a picked photo
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the storage permission granted, the photo click goes on to start the image
        // selector.
        click(data, R.id.iv_photo);
        Intent selectorIntent = nextStarted(data);
        MultiImageSelectorActivity selector = open(MultiImageSelectorActivity.class, selectorIntent);
        // The selector starts the system picker right away.
        Intent pick = nextStarted(selector);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 2000x1000 PNG: the upload is expected scaled down to at most 1280 wide and still 2:1.
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The picked file goes to the selector, and answer then passes the selector's own result
        // on to the personal data screen.
        shadowOf(selector).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        answer(data, selectorIntent, selector);
        awaitRequest("/home/User/updateUserImg.html");
        await(toastIs("上传成功"));
        // The upload parameter is base64 of the image bytes.
        byte[] jpeg = Base64.getDecoder().decode(server.requests("/home/User/updateUserImg.html").get(0).params.getString("p2_UploadFile"));
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(jpeg));
        // A first byte of 0xFF is the start of a JPEG marker, so the PNG was re-encoded.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        // For example 2000x1000 scaled to 1280x640 passes; the message reports the width on
        // failure.
        assertTrue(uploaded.getWidth() + "px", uploaded.getWidth() <= 1280 && uploaded.getWidth() == 2 * uploaded.getHeight());

        // phone: the dialog's confirm opens the change screen; a short number gets no code
        click(data, R.id.layout_phone);
        // The confirm button of the dialog; its click starts the change screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        Intent phoneIntent = nextStarted(data);
        ChangePhoneActivity_ change = open(ChangePhoneActivity_.class, phoneIntent);
        final String phone = "13900139000";
        // A ten-digit number is refused on the screen with a toast and gets no code.
        type(change, R.id.et_phone, "1390013900");
        click(change, R.id.tv_verify);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(change, R.id.et_phone, phone);
        click(change, R.id.tv_verify);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.smsCode(phone) != null;
            }
        });
        type(change, R.id.et_name, "王小明");
        type(change, R.id.et_idcard, "11010519491231002X");
        // The code is read from the server for the new number.
        type(change, R.id.et_code, server.smsCode(phone));
        click(change, R.id.btn_sure);
        await(finished(change));
        // The change screen's result updates the phone shown on personal data.
        answer(data, phoneIntent, change);
        awaitText(data, R.id.tv_phone, phone);
        // A freshly opened my centre shows the new number masked.
        awaitText(open(MyCenterActivity_.class), R.id.btn_info, "139****9000");

        // nickname: an empty one is refused on the screen
        click(data, R.id.layout_nickname);
        Intent nickIntent = nextStarted(data);
        NicknameActivity_ nick = open(NicknameActivity_.class, nickIntent);
        // With the field empty the save is refused on the screen.
        click(nick, R.id.tv_conserve);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(nick, R.id.et_nickname, "骑手小王");
        click(nick, R.id.tv_conserve);
        await(finished(nick));
        answer(data, nickIntent, nick);
        // Checked right after answer, whose idle has run the update.
        assertEquals("骑手小王", ((TextView) data.findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** The profile did not load (no cached user): a new photo and a new nickname are still saved. */
    @Test
    public void j33_photoAndNicknameSaveWhenTheProfileDidNotLoad() throws Exception {
        signIn(PHONE);
        // The user info path is answered unreadably, so no user is cached.
        server.emptyPath = "/home/User/getUserInfo.html";
        PersonalDataActivity_ data = open(PersonalDataActivity_.class);
        awaitRequest("/home/User/getUserInfo.html");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(data, R.id.iv_photo);
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo.getPath());
        // The selector is skipped: its result, a list of picked paths under EXTRA_RESULT, is
        // handed straight to the screen.
        shadowOf(data).receiveResult(nextStarted(data), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, picked));
        await(toastIs("上传成功"));
        NicknameActivity_ nick = open(NicknameActivity_.class);
        type(nick, R.id.et_nickname, "骑手小王");
        click(nick, R.id.tv_conserve);
        await(finished(nick));
    }

    @Test
    public void j34_creditScoreAndNegativeHistory() {
        signIn(PHONE);
        server.addCredit(PHONE, -5, "违规停车");
        CreditActivity_ credit = open(CreditActivity_.class,
                new Intent(app, CreditActivity_.class).putExtra(CreditActivity.keyCreditCode, 95));
        awaitText(credit, R.id.tv_total_score, "95");
        assertEquals("-5", text(credit, R.id.tv_score));
        // Each expected part ends with "|", the separator awaitRows puts after every text, so a
        // part matches a whole text rather than a prefix.
        awaitRows(credit, R.id.credit_recycler_view, "违规停车|", "信用分 -5|", "注册|", "信用分 +100|");
        click(credit, R.id.tv_negative_record);
        CreditHistoryActivity_ negative = open(CreditHistoryActivity_.class, nextStarted(credit));
        assertEquals("我的负面信用", text(negative, R.id.tv_credit_title));
        awaitRows(negative, R.id.rv_credit_history, "违规停车|");
        // The negative history lists only the one penalty, not the registration entry.
        assertEquals(1, ((RecyclerView) negative.findViewById(R.id.rv_credit_history)).getAdapter().getItemCount());
    }

    @Test
    public void j35_messagesOpenTheirPage() {
        signIn(PHONE);
        server.addMessage("骑行节", "本周骑行免费");
        MyMsgActivity_ messages = open(MyMsgActivity_.class);
        awaitRows(messages, R.id.rv_msg, "骑行节|本周骑行免费|");
        // Taps the first row with touch events, as a finger would.
        tapRow(messages, R.id.rv_msg, 0);
        Intent page = nextStarted(messages);
        assertEquals(UserGuideActivity_.class.getName(), page.getComponent().getClassName());
        UserGuideActivity_ guide = open(UserGuideActivity_.class, page);
        assertEquals("骑行节", text(guide, R.id.tv_title));
        // The message's page URL carries its id, 1 for the first message.
        assertEquals("http://app.example/index.php?s=/home/News/detail.html&id=1",
                shadowOf((WebView) guide.findViewById(R.id.wv_user_guide)).getLastLoadedUrl());
    }

    @Test
    public void j36_routesShowTimeAndCostAndOpenTheTrack() {
        signIn(PHONE);
        // Price the costs below are derived from: per 30-minute block started.
        server.bike(BIKE).price = 1.5;
        long t = System.currentTimeMillis() - 86400000L;
        // minutes and 30-minute blocks started count whole: 59 s, 1800 s, 1801 s
        server.addRide(PHONE, BIKE, t, t + 59000L);
        // 59 s gives 1 minute and 1 block = 1.5; 1800 s gives 30 minutes and 1 block = 1.5.
        server.addRide(PHONE, BIKE, t + 3600000L, t + 5400000L);
        // 1801 s gives 31 minutes and 2 blocks = 3.0; this ride also has a two-point track.
        server.addRide(PHONE, BIKE, t + 7200000L, t + 9001000L, new double[]{LAT, LNG}, new double[]{LAT + 0.01, LNG});
        MyRouteActivity_ routes = open(MyRouteActivity_.class);
        // The newest ride is listed first.
        awaitRows(routes, R.id.rv_route, "骑行时长 31分钟|花费 3.0元|", "骑行时长 30分钟|花费 1.5元|", "骑行时长 1分钟|花费 1.5元|");
        tapRow(routes, R.id.rv_route, 0);
        // The detail may be started only after an answer arrives, so the test waits for any
        // started activity before reading it.
        await(startedSomething(routes));
        Intent started = shadowOf(routes).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), started.getComponent().getClassName());
        final RouteDetailActivity detail = open(RouteDetailActivity.class, started);
        assertEquals("31", text(detail, R.id.tv_ride_time));
        assertEquals("3.00", text(detail, R.id.tv_ride_cost));
        // 0.01 degree of latitude is about 1.11 km, shown with two decimals.
        assertEquals("1.11", text(detail, R.id.tv_distance));
        List<String> titles = new ArrayList<String>();
        List<Marker> markers = ((MapView) detail.findViewById(R.id.map)).getMap().getMapScreenMarkers();
        for (Marker m : markers) titles.add(m.getTitle());
        // A two-point track gets start and end markers, in that order.
        assertEquals("[起点, 终点]", titles.toString());
        // the track's GPS points are drawn converted, as the camera's centre on the first is
        LatLng first = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(LAT, LNG)).convert();
        // Within 1 m of the converted point, not the raw GPS one.
        assertEquals(0, AMapUtils.calculateLineDistance(first, markers.get(0).getPosition()), 1);
        // share once the invitation code has come (until then the panel only says there is none)
        await(new Callable<Boolean>() {
            // Each round clicks share and the sharing target again, because until the invitation
            // code has arrived the panel does not share.
            public Boolean call() {
                click(detail, R.id.tv_share);
                ShadowDialog.getLatestDialog().findViewById(R.id.iv_weixin).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The share ends in the failure toast here, which marks that a share was
                // attempted.
                return "分享失败了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The detail model is taken from the started intent and trimmed for the next two cases.
        RouteDetailModel.Data one = (RouteDetailModel.Data) started.getSerializableExtra("detail");
        one.getR7_Locations().remove(1); // a track of one point is a marker there
        // The trimmed model replaces the extra in the same intent.
        RouteDetailActivity single = open(RouteDetailActivity.class, started.putExtra("detail", one));
        Marker only = ((MapView) single.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0);
        assertEquals(0, AMapUtils.calculateLineDistance(first, only.getPosition()), 1);
        one.getR7_Locations().clear(); // no track: the device's own fix, already in map coordinates, is marked
        final RouteDetailActivity none = open(RouteDetailActivity.class, started.putExtra("detail", one));
        // The marker appears only once the device's location fix has been handled.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !((MapView) none.findViewById(R.id.map)).getMap().getMapScreenMarkers().isEmpty();
            }
        });
        Marker here = ((MapView) none.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0);
        // Compared with the raw position: this fix is not converted.
        assertEquals(0, AMapUtils.calculateLineDistance(new LatLng(LAT, LNG), here.getPosition()), 1);
    }

    @Test
    public void j37_inviteFriendsShowsCodeAndShares() {
        signIn(PHONE);
        InviteFriendActivity_ invite = open(InviteFriendActivity_.class,
                new Intent(app, InviteFriendActivity_.class).putExtra(InviteFriendActivity.keyHeadViewUrl, (String) null));
        // The invitation code contains "YQ".
        awaitText(invite, R.id.tv_invitation, "YQ");
        assertEquals("已成功邀请 0 位好友", text(invite, R.id.tv_invite_text));
        click(invite, R.id.iv_pengyou);
        // Sharing ends in the failure toast here.
        await(toastIs("分享失败了"));
    }

    @Test
    public void pagedListsLoadEachPageOnce() throws Exception {
        signIn(PHONE);
        // Entries a minute apart; 45 credits plus the registration entry give 46 credit rows, 45
        // negative rows and 45 rides.
        long t = System.currentTimeMillis() - 86400000L;
        for (int i = 0; i < 45; i++) {
            server.addCredit(PHONE, -1, "违停" + i);
            server.addRide(PHONE, BIKE, t + i * 60000L, t + i * 60000L + 30000L);
        }
        loadAllPages(new Intent(app, CreditActivity_.class), R.id.credit_recycler_view, "/home/User/pointsLog.html", "p3_PageIndex", 46);
        // The tag value is passed exactly as the history screen expects it.
        loadAllPages(new Intent(app, CreditHistoryActivity_.class).putExtra("tag", "neagtive"), R.id.rv_credit_history,
                "/home/User/pointsLog.html", "p3_PageIndex", 45);
        loadAllPages(new Intent(app, MyRouteActivity_.class), R.id.rv_route, "/home/User/getStroke.html", "p2_PageIndex", 45);
    }

    /** Scrolls the list to its end until all rows are shown; each page is asked once, in order. */
    private void loadAllPages(Intent intent, int listId, String path, String pageKey, final int rows) throws Exception {
        // Credits and history both use pointsLog.html, so only requests made after this count
        // belong to the current list.
        final int before = server.requests(path).size();
        // The activity class is taken from the intent's component by name.
        Activity activity = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        final RecyclerView list = activity.findViewById(listId);
        await(new Callable<Boolean>() {
            public Boolean call() {
                BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
                // Scrolling happens only while rows are missing; the == check below then fails on
                // a timeout if more than expected were loaded.
                if (adapter != null && adapter.getData().size() < rows) {
                    list.scrollToPosition(adapter.getItemCount() - 1);
                    // Moves the looper clock on 100 ms so the load-more work runs.
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                }
                return adapter != null && adapter.getData().size() == rows;
            }
        });
        List<String> pages = new ArrayList<String>();
        // Only the requests made by this list, in order.
        for (BackendServer.Request r : server.requests(path).subList(before, server.requests(path).size())) {
            pages.add(r.params.getString(pageKey));
        }
        assertEquals(activity.getClass().getSimpleName(), "[1, 2, 3]", pages.toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the shown rows of the list hold each part; a row's texts are joined by "|". */
    private static void awaitRows(Activity activity, int listId, final String... parts) {
        // The list is read from the laid-out views on every round, not from the adapter.
        final RecyclerView list = activity.findViewById(listId);
        await(new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < list.getChildCount(); i++) {
                    collect(list.getChildAt(i), shown);
                }
                for (String p : parts) {
                    if (shown.indexOf(p) < 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static void collect(View v, StringBuilder out) {
        // EditTexts count too, being TextViews; hidden texts are skipped.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A finger tap on the row at the position. */
    private static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callable<Boolean> startedSomething(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place, so the test can still read it with
                // getNextStartedActivity.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Hands the result the callee finished with to the caller that started it with the intent. */
    private static void answer(Activity caller, Intent started, Activity callee) {
        // The callee's result code and intent reach the caller's onActivityResult as if the system
        // had delivered them.
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
