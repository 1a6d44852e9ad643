/*
 * Runs the account journeys end to end under Robolectric, against the fake server that the JobTest
 * superclass provides: first-start adverts, SMS login, expired sessions, settings and logout, and
 * request signing. Each test drives real activities with clicks and typing. It then waits, with
 * await or awaitText, for work on the main looper and network to settle, before asserting on
 * views, stored preferences, caches and the requests the server recorded. The helpers at the
 * bottom reproduce what a user does on the splash, the login boxes and confirm dialogs.
 */
package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baike.controller.WelcomeActivity;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.controller.map.CustomAlertDialog;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.my.SettingActiviy_;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.NearbyBikeModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.Refer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AccountJobsTest extends JobTest {

    /** J02: the first portrait start of the main screen shows the server's adverts over it; a tap hides them. */
    @Test
    public void j02_launchAdvertShowsOnFirstStartAndHidesOnTap() {
        // Marks this as a first start, the condition the advert layer needs.
        ACache.get(app).put("first", "true");
        MainActivity_ main = startMain();
        final View adverts = main.findViewById(R.id.layout_views);
        final ViewPager pics = main.findViewById(R.id.vp_pics);
        // Polls until the layer is visible and its single page has a drawable, that is, until the
        // advert image has been fetched and set.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return adverts.getVisibility() == View.VISIBLE && pics.getChildCount() == 1
                        && ((ImageView) pics.getChildAt(0)).getDrawable() != null;
            }
        });
        assertEquals(1, pics.getAdapter().getCount());
        // The advert list must have been fetched with GET.
        assertEquals("GET", server.requests("/home/Login/advImg.html").get(0).method);
        click(main, R.id.layout_views);
        assertEquals(View.GONE, adverts.getVisibility());
    }

    @Test
    public void j02_advertsBeyondTheIndicatorDotsCanBeShown() {
        ACache.get(app).put("first", "true");
        // Adds eight adverts to the server's one, for nine pages in all.
        for (int i = 2; i <= 9; i++) server.addAdvert("/Uploads/adv/" + i + ".png"); // the layout has 8 dots
        MainActivity_ main = startMain();
        final ViewPager pics = main.findViewById(R.id.vp_pics);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pics.getAdapter().getCount() == 9;
            }
        });
        // Index 8 has no dot; stepping back then checks that the dots still follow the page.
        pics.setCurrentItem(8); // a page without a dot
        pics.setCurrentItem(7);
        assertFalse(((ViewGroup) main.findViewById(R.id.ll_indicator)).getChildAt(7).isEnabled()); // the last dot is selected
    }

    /** J03: my centre opens login; the phone boxes ask a code (loading dialog, countdown), the code boxes sign in. */
    @Test
    public void j03_smsLoginStoresSessionAndTellsOpenScreens() {
        MyCenterActivity_ center = open(MyCenterActivity_.class);
        click(center, R.id.btn_login);
        // The login button starts LoginActivity_; its intent is taken from the centre screen and
        // the activity is opened from it.
        LoginActivity_ login = open(LoginActivity_.class, nextStarted(center));
        type(login, "phone", PHONE);
        // Typing the eleventh digit asks for a code, and the loading dialog is expected at once.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomAlertDialog);
        // Waits for the countdown text, which appears once the code request has been answered; by
        // then the dialog must be closed.
        awaitText(login, R.id.tv_verify, "s)");
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_code).getVisibility());

        // Uses the code the fake server issued for this number.
        type(login, "code", server.smsCode(PHONE));
        awaitFinished(login);
        UserPreferences prefs = new UserPreferences(app);
        assertEquals(server.userId(PHONE), prefs.userId().get());
        assertEquals(PHONE, prefs.mobileNo().get());
        // Login also leaves values in ACache; they are checked here and expected to be cleared
        // again on logout in J05.
        assertEquals("1", ACache.get(app).getAsString("0"));
        assertNotNull(ACache.get(app).getAsString("foregift"));
        // the LoginModel.Data post reaches the open screen, which asks the new user's status
        assertEquals(View.GONE, center.findViewById(R.id.btn_login).getVisibility());
        awaitRequest("/home/User/getUserStatus.html");
    }

    @Test
    public void j03_badPhoneNumberIsRefused() {
        LoginActivity_ login = open(LoginActivity_.class);
        // The second digit 2 lies outside the 3 to 9 range that StringUtils.checkMobileNO allows.
        type(login, "phone", "12345678901");
        assertEquals(app.getString(R.string.err_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("/home/login/sendCode.html").isEmpty());
        assertEquals(View.GONE, login.findViewById(R.id.et_code).getVisibility());
        // One digit more typed into the full last box: the number handed over still has 11 digits.
        ShadowToast.reset();
        // Child 10 is the eleventh and last box, already filled by type.
        ViewGroup boxes = login.getFragmentManager().findFragmentByTag("phone").getView().findViewById(R.id.layout_number_item);
        ((EditText) boxes.getChildAt(10)).append("5");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.err_phone), ShadowToast.getTextOfLatestToast());
        // Asking for the code with the button is refused with its own message, and the button
        // stays usable.
        click(login, R.id.tv_verify);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
    }

    /** A code answer the app can't read closes the loading dialog, and the code can be asked for again. */
    @Test
    public void j03_unreadableCodeAnswerLetsTheCodeBeAskedAgain() {
        // Makes the fake server's answer on this path one the app cannot read.
        server.emptyPath = "/home/Login/sendCode.html";
        final LoginActivity_ login = open(LoginActivity_.class);
        type(login, "phone", PHONE);
        final Dialog loading = ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        // After the failed answer the button is enabled, not stuck in a countdown.
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
        click(login, R.id.tv_verify);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A second request is sent, and the button is free again after it too.
                return server.requests("/home/login/sendCode.html").size() == 2 && login.findViewById(R.id.tv_verify).isEnabled();
            }
        });
    }

    /** J04: the session ended on the server; the next start's ride check answers 10001, which signs out and opens login. */
    @Test
    public void j04_expiredSessionForcesReLogin() {
        signIn(PHONE);
        // The server forgets the session, so the next signed request is answered with 10001.
        server.expireSession(PHONE);
        MainActivity_ main = startMain();
        awaitRequest("/home/Lock/ridingInfo.html");
        final UserPreferences prefs = new UserPreferences(app);
        // Sign-out happens after the ride check answer arrives, so the token is polled for rather
        // than checked at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.accessToken().get() == null;
            }
        });
        assertNull(prefs.userId().get());
        assertEquals(LoginActivity_.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** J05: settings show the version, open an agreement page, dial the service phone, ask Bugly for an upgrade, log out. */
    @Test
    public void j05_settingsPagesPhoneUpgradeAndLogout() {
        signIn(PHONE);
        MyCenterActivity_ centre = open(MyCenterActivity_.class);
        assertEquals(View.GONE, centre.findViewById(R.id.layout_use_guide).getVisibility());
        SettingActiviy_ settings = open(SettingActiviy_.class);
        // The version text arrives asynchronously, hence awaitText.
        awaitText(settings, R.id.tv_app_ver, app.getString(R.string.english_name) + " 1.0");

        click(settings, R.id.layout_use_treaty);
        Intent page = nextStarted(settings);
        assertTrue(page.getStringExtra("url").endsWith("file=user_agr"));
        UserGuideActivity_ guide = open(UserGuideActivity_.class, page);
        assertEquals(app.getString(R.string.user_treay), ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());

        click(settings, R.id.layout_contact_us);
        // The dial happens only after the confirm dialog is accepted.
        confirm();
        assertEquals("tel:" + app.getString(R.string.service_phone), nextStarted(settings).getData().toString());

        // Bugly's Beta asks for the upgrade strategy; here it answers in its log only (no main process, no Bugly server)
        int logs = ShadowLog.getLogsForTag("CrashReport").size();
        // The log count taken just before this click means only the lines this click writes are
        // searched.
        click(settings, R.id.layout_appver);
        List<ShadowLog.LogItem> bugly = ShadowLog.getLogsForTag("CrashReport");
        assertTrue(bugly.subList(logs, bugly.size()).toString().contains("requestGrayTactics"));

        click(settings, R.id.btn_logout);
        confirm();
        awaitFinished(settings);
        assertNull(new UserPreferences(app).accessToken().get());
        // Login's ACache entry is gone along with the token.
        assertNull(ACache.get(app).getAsString("0"));
        assertEquals(1, server.requests("/home/login/logout.html").size());
        // The still-open centre screen shows the guide entry again for a signed-out user.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.layout_use_guide).getVisibility());
    }

    @Test
    public void j05_logoutIsRefusedDuringRide() {
        signIn(PHONE);
        // The cached riding flag marks a ride in progress.
        ACache.get(app).put("riding_status", "1");
        SettingActiviy_ settings = open(SettingActiviy_.class);
        click(settings, R.id.btn_logout);
        assertEquals("当前无法退出", ShadowToast.getTextOfLatestToast());
        // The token is still there, so no logout took place.
        assertNotNull(new UserPreferences(app).accessToken().get());
    }

    /** The hmac the app signs with (sorted params, decimals as written, then the token) is the one the server checks. */
    @Test
    public void hmacOfSignedDecimalParamsIsAccepted() {
        signIn(PHONE);
        // A one-slot array lets the anonymous callback hand back the model.
        final NearbyBikeModel[] answer = new NearbyBikeModel[1];
        DefaultHttpUIDelegate delegate = new DefaultHttpUIDelegate(app, new Refer<Toast>());
        // LAT + 0.00001 gives a latitude with many decimals, which the signature must carry
        // exactly as written for the server's check to pass.
        new ApiHelper(app).getNearby(server.userId(PHONE), LAT + 0.00001, LNG, delegate, null, new ApiCallback<NearbyBikeModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, NearbyBikeModel model) {
                answer[0] = model;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertNotNull(server.requests("/home/Lock/nearbyBike.html").get(0).params.getString("hmac"));
        // The hmac was sent, and the answer code is the one the test takes as acceptance.
        assertEquals("10000", answer[0].code);
    }

    /** Launches the app as Android does and opens the main screen that the splash starts. */
    private MainActivity_ startMain() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        // Advances the main looper's clock by three seconds, so the splash's timed start of the
        // main screen runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return open(MainActivity_.class, nextStarted(welcome));
    }

    /** Types the digits one by one into the boxes of the login screen's InputNoFragment with the tag. */
    private static void type(Activity login, String tag, String digits) {
        ViewGroup boxes = login.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.layout_number_item);
        // Sets one digit per box in order, with child i taking digit i.
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(digits.substring(i, i + 1));
        }
        // Runs the work the boxes posted to the main looper, such as the request sent on the last
        // digit.
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Accepts the latest dialog through its confirm button, then runs what that click posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void awaitFinished(final Activity activity) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the activity has called finish.
                return activity.isFinishing();
            }
        });
    }
}
