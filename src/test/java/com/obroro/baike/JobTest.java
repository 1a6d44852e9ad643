/*
 * Gives each job test a freshly started BackendServer and the Robolectric application, with the
 * device placed at a fixed position before every test, and stops the server after it. Tests drive
 * the app's screens through open and click, and both drain the main looper so that posted work has
 * run before anything is asserted. Network answers are produced on other threads and delivered
 * through the main looper, so every wait goes through await, which keeps idling the looper and
 * polling a condition for up to 15 seconds. signIn performs the real send-code-then-login exchange
 * and leaves the session in UserPreferences and ACache, so screens opened afterwards see a
 * signed-in user.
 */
package com.obroro.baike;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.MD5;
import com.obroro.baike.util.Refer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.BackendServer;

/** Base of the job tests: the app (App, as the manifest names it) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * The phone number every test signs in with; the server's per-user data (status, balance, SMS
     * codes, coupons, rides) is keyed by it.
     */
    protected static final String PHONE = "13800138000";
    /**
     * Default device position, given to both location providers in startServer before any screen
     * is opened.
     */
    protected static final double LAT = 39.9087, LNG = 116.3975;

    /**
     * Started anew for each test in startServer and stopped in stopServer, so no recorded request
     * or seeded data carries over from one test to the next.
     */
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() {
        // The server is started first, because setLocation and any later signIn or screen expect
        // it to be running.
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // setLocation reads the LocationManager from app, so this call must come after the
        // assignment above.
        setLocation(LAT, LNG);
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test failed, so the server is always stopped.
        server.stop();
    }

    /** The device's position, as the location stand-in reads it from LocationManager. */
    protected void setLocation(double lat, double lng) {
        setLocation(lat, lng, null);
    }

    /** The position with the address fields the location SDK adds to it (AMapLocation reads them, e.g. "cityCode"). */
    protected void setLocation(double lat, double lng, android.os.Bundle place) {
        // Robolectric backs this service with a shadow, which lets the code below enable providers
        // and push fixes without real hardware.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network provider get the same fix and are enabled, so the app sees
        // this position whichever provider it asks.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            // An accuracy of 10 m and the current time make the fix look precise and fresh.
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            // When place is null, as from the two-argument overload, the fix carries no extras.
            l.setExtras(place);
            shadowOf(lm).setProviderEnabled(provider, true);
            // simulateLocation stores the fix as the last known one and delivers it to any
            // registered listeners.
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Signs the phone in through the app's own ApiHelper and stores the session as LoginActivity does. */
    protected void signIn(final String phone) {
        // The app's own client and UI delegate are used, so the requests reach the server with the
        // same parameters as a real sign-in.
        final ApiHelper api = new ApiHelper(app);
        final DefaultHttpUIDelegate delegate = new DefaultHttpUIDelegate(app, new Refer<android.widget.Toast>());
        // One-element arrays let the anonymous callbacks hand their model back to this method; a
        // non-null entry marks that the answer has arrived.
        final BaseDTOModel[] sent = new BaseDTOModel[1];
        String time = String.valueOf(System.currentTimeMillis());
        // The sign is MD5 over the phone followed by the last and the third-from-last digit of the
        // time string; a time ending in "456" signs phone + "6" + "4".
        String sign = MD5.md5Php(phone + time.charAt(time.length() - 1) + time.charAt(time.length() - 3));
        api.sendCode(phone, time, sign, delegate, null,
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel m) {
                        sent[0] = m;
                    }
                });
        // The code has to be sent first, because server.smsCode(phone) only has a code once the
        // send-code request has been handled.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sent[0] != null;
            }
        });
        final LoginModel[] login = new LoginModel[1];
        // The code is read from the server, as a user would read it from the SMS.
        api.Login(phone, server.smsCode(phone), "1.0", "robolectric", 0, "35", delegate, null,
                new ApiCallback<LoginModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LoginModel m) {
                        login[0] = m;
                    }
                });
        // login[0] is set only by the callback, so if the login never answers this await fails
        // after 15 seconds.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return login[0] != null;
            }
        });
        // User id, phone and access token go to UserPreferences, and the certification and the
        // deposit/VIP/bonus summary go to ACache; screens opened later read both.
        UserPreferences prefs = new UserPreferences(app);
        prefs.userId().put(login[0].getData().getR1_UserId());
        prefs.mobileNo().put(phone);
        prefs.accessToken().put(login[0].getData().getR2_AccessToken());
        LoginModel.Data d = login[0].getData();
        // Cache key "0" holds the certification status; j30 later checks that verification rewrote
        // it.
        ACache.get(app).put("0", d.getR3_Certification());
        ACache.get(app).put("foregift", ACache.saveDeposit(d.getR4_Foregift() + "", d.getR5_VipNum() + "", d.getR6_BonusNum() + ""));
    }

    /** Runs the main looper (and so the answers that the HTTP threads hand to it) until the condition holds. */
    protected static void await(Callable<Boolean> condition) {
        // Deadline of 15 seconds from now.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Each round first runs everything posted to the main looper, so answers handed
                // over by the HTTP threads have been processed before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked only after the condition was false, so a condition that
                // first holds on the last round still passes.
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                // The short sleep gives background threads time to post their answers before the
                // next idle.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition and an interrupted sleep turn into a failing
            // AssertionError; the AssertionError from fail is an Error, not an Exception, so it
            // passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Waits until the text of the view holds the given part. */
    protected static void awaitText(final Activity activity, final int id, final String part) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Before the layout is in place findViewById returns null, which counts as not yet
                // rather than failing.
                TextView v = activity.findViewById(id);
                return v != null && v.getText().toString().contains(part);
            }
        });
    }

    /** Waits for the server stand-in to have recorded a request on the path. */
    protected void awaitRequest(final String path) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Requests are recorded by the server as they come in, so a non-empty list means
                // the app sent at least one on this path.
                return !server.requests(path).isEmpty();
            }
        });
    }

    /**
     * Opens the activity with a plain explicit intent carrying no extras.
     */
    protected static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible; the idle
        // that follows runs work those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        // The failure message names the missing view by its resource entry name rather than its
        // number.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        // Idling after the click means handlers the click posted have run by the time click
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last (asserting there is one). */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }
}
