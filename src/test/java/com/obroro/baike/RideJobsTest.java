/*
 * Drives the ride flow against the BackendServer and Robolectric shadows. Tests sign in with a
 * chosen account status and balance, open MainActivity_, and wait for the requests it sends at
 * start. They walk the scan/typing gate to the unlock screens, open locks through ApiHelper, and
 * then check the riding card, TimerService's polling, and the ride summary. Started activities are
 * read off the shadows and their results handed back by hand. Static ride state and added POIs are
 * reset after each test.
 */
package com.obroro.baike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obroro.baike.controller.lock.CloseAccountHighVersionActivity_;
import com.obroro.baike.controller.lock.GiftDialog;
import com.obroro.baike.controller.lock.LockBlueHighVersionActivity_;
import com.obroro.baike.controller.lock.LockingActivity;
import com.obroro.baike.controller.lock.LockingActivity_;
import com.obroro.baike.controller.lock.RideFinishActivity_;
import com.obroro.baike.controller.lock.TimerService;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.controller.my.IdentityVerifyActivity_;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.controller.wallet.RechargeActivity_;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.creditCard.CreditCardActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LockModel;
import com.obroro.baike.model.MacModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.Refer;
import com.obroro.gridpasswordview.GridPasswordView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

/** Unlock gate (J12), riding (J15) and ride summary (J18). */
public class RideJobsTest extends JobTest {

    /**
     * The text a scanned QR code carries: this prefix with a bike number appended. The lock
     * screens receive only the number after no=.
     */
    static final String URL = "http://app.example/index.php?s=/home/Lock/bike.html&no=";
    /**
     * Both numbers are ten characters, the length the typing screen accepts. The server treats the
     * first as a network lock and the second as a Bluetooth-only lock.
     */
    static final String NETWORK_BIKE = "8800000001", BLUETOOTH_BIKE = "8800000002";
    static final String NEARBY = "/home/Lock/nearbyBike.html";

    /**
     * CamelBikeFragment.isRiding is static and PoiSearch keeps the POIs added by tests, so both
     * are reset before the next test can see them.
     */
    @After
    public void clearRide() {
        CamelBikeFragment.isRiding = false;
        PoiSearch.clearPois();
    }

    /** Signs in with the given account state; the user allowed what the main screen asks for. */
    private void signIn(int status, double balance) {
        // Granting these permissions up front lets the main screen go on without stopping for
        // permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // The server state is set before signing in, so the first answers the app receives already
        // reflect it.
        server.setUserStatus(PHONE, status);
        server.setBalance(PHONE, balance);
        signIn(PHONE);
    }

    private MainActivity_ openMain(int status, double balance) {
        signIn(status, balance);
        MainActivity_ main = open(MainActivity_.class);
        // MainActivity_ asks ridingInfo when it starts. Waiting for that request means the later
        // taps meet a settled screen.
        awaitRequest("/home/Lock/ridingInfo.html");
        return main;
    }

    /** Taps "scan to unlock" and returns the screen the gate starts. */
    private Intent tapScan(MainActivity_ main) {
        click(main, R.id.layout_scancode);
        return awaitStarted(main);
    }

    /**
     * Polls until the activity has started something. getNextStartedActivity removes the intent it
     * returns, so each call yields the next start in order. The one-element array lets the
     * anonymous Callable hand the intent out.
     */
    private static Intent awaitStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Hands a finished screen's result back to the main screen, as Android does. */
    private static void returnResult(Activity main, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        // Delivers the finished screen's result code and data to the main screen. Idling the main
        // looper then runs the work that onActivityResult posted, such as starting the next
        // screen.
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> cls, Intent intent) {
        // The intent's text is the failure message. An intent with no component compares null
        // against the class name and fails.
        assertEquals(intent.toString(), cls.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
    }

    /** A camera preview frame (NV21) that shows a QR code of the text. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The QR square is 40 px smaller than the short side, which leaves a light border. For a
        // 640×480 preview: side 440, frame 460800 bytes, x0 100, y0 20.
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by a half-size chroma plane, so the buffer is
        // w·h·3/2 bytes. Only the luma plane gets the dark modules.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        int x0 = (size.width - side) / 2, y0 = (size.height - side) / 2;
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (m.get(x, y)) frame[(y0 + y) * size.width + x0 + x] = 20;
        return frame;
    }

    @Test
    public void j12_scanOrTypeTheNumberToReachTheUnlockScreens() throws Exception {
        // Status 3 with balance 0 passes the gate, so the scan screen opens.
        MainActivity_ main = openMain(3, 0);
        // QR code through the camera: a network lock goes to LockingActivity_.
        Intent scan = tapScan(main);
        assertStarted(MipcaCaptureActivity.class, scan);
        MipcaCaptureActivity capture = open(MipcaCaptureActivity.class, scan);
        // The capture screen's camera is read from its field, so a preview frame can be fed to the
        // same camera object it opened.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(qrFrame(URL + NETWORK_BIKE, camera.getParameters().getPreviewSize()));
        returnResult(main, scan, capture);
        Intent lock = awaitStarted(main);
        assertStarted(LockingActivity_.class, lock);
        // The url extra carries only the bike number taken from the scanned URL, not the whole
        // URL.
        assertEquals(NETWORK_BIKE, lock.getStringExtra("url"));
        MacModel.Data info = (MacModel.Data) lock.getSerializableExtra("mac_info");
        assertEquals(server.bike(NETWORK_BIKE).mac, info.getMacaddress());
        assertArrayEquals(server.bike(NETWORK_BIKE).key, info.getKey());

        // Typed number: nine characters are refused, ten reach the Bluetooth-only unlock screen.
        scan = tapScan(main);
        capture = open(MipcaCaptureActivity.class, scan);
        // This button finishes the scan screen with a result that makes the main screen open the
        // typing screen.
        click(capture, R.id.tv_capture_input);
        returnResult(main, scan, capture);
        Intent input = awaitStarted(main);
        assertStarted(InputNoActivity_.class, input);
        ActivityController<InputNoActivity_> typingScreen = Robolectric.buildActivity(InputNoActivity_.class, input).setup();
        InputNoActivity_ typing = typingScreen.get();
        click(typing, R.id.iv_light); // the torch on
        Camera torch = ReflectionHelpers.getField(typing, "camera");
        GridPasswordView number = typing.findViewById(R.id.pwd_view);
        // substring(1) leaves nine characters, which the confirm button must refuse with a toast
        // while the screen stays open.
        number.setPassword(BLUETOOTH_BIKE.substring(1));
        click(typing, R.id.btn_sure);
        assertFalse(typing.isFinishing());
        assertEquals("请输入正确的单车编号", ShadowToast.getTextOfLatestToast());
        number.setPassword(BLUETOOTH_BIKE);
        click(typing, R.id.btn_sure);
        returnResult(main, input, typing);
        typingScreen.pause().stop().destroy();
        // The camera opened for the torch must be released when the screen is destroyed.
        assertTrue("the torch's camera is let go", shadowOf(torch).isReleased());
        lock = awaitStarted(main);
        assertStarted(LockBlueHighVersionActivity_.class, lock);
        assertEquals(BLUETOOTH_BIKE, lock.getStringExtra("url"));
        assertTrue(((MacModel.Data) lock.getSerializableExtra("mac_info")).isPureBlue());
    }

    @Test
    public void j12_gateSendsUsersWithoutDepositIdentityOrCreditElsewhere() {
        // Each account status sends the gate elsewhere. Status 1 leads to membership, status 2 to
        // identity checks, and status 3 with a negative balance to recharge.
        MainActivity_ main = openMain(1, 0);
        assertStarted(MemberShipIdentify_.class, tapScan(main));
        server.setUserStatus(PHONE, 2);
        assertStarted(IdentityVerifyActivity_.class, tapScan(main));
        server.setUserStatus(PHONE, 3);
        server.setBalance(PHONE, -0.5);
        Intent recharge = tapScan(main);
        assertStarted(RechargeActivity_.class, recharge);
        assertEquals(RechargeActivity.TYPE_RECHARGE, recharge.getStringExtra(RechargeShowFragment.keyPayType));
    }

    @Test
    public void j12_scanWithARideOpenElsewhereClosesTheLoadingDialog() {
        MainActivity_ main = openMain(3, 0);
        // Waits until the check made at start has stored its answer, so the ride opened below is
        // unknown to the map.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(ACache.get(app).getAsString("riding_status")); // the start's check answered
            }
        });
        unlock(NETWORK_BIKE); // a ride the map does not know of
        ACache.get(app).put("riding_status", "0"); // as the unlock screen leaves it
        // performClick is used directly so the loading dialog shown by the tap is still the latest
        // dialog.
        main.findViewById(R.id.layout_scancode).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        awaitText(main, R.id.tv_riding_bike_no, NETWORK_BIKE); // the check found the ride
        // The dialog shown before the check found the ride must have been dismissed once the
        // riding card appears.
        assertFalse(loading.isShowing());
    }

    /** Opens the lock of the bike through the app's network unlock call (openLock), as LockingActivity makes it. */
    private void unlock(String bikeNo) {
        final LockModel[] answer = new LockModel[1];
        // Calls the same ApiHelper.unlocking request the app's unlock flow sends, as the signed-in
        // user. The answer is captured in a one-element array and awaited. A code of 10000 is the
        // success the tests expect.
        new ApiHelper(app).unlocking(new UserPreferences(app).userId().get(), bikeNo,
                new DefaultHttpUIDelegate(app, new Refer<android.widget.Toast>()), "", new ApiCallback<LockModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LockModel m) {
                        answer[0] = m;
                    }
                });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertEquals("10000", answer[0].code);
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void j15_ridingCardFollowsTheTimerServiceAndTheLocationIsSent() {
        // A price of 1.5 per block makes the first block show as 1.50元.
        server.bike(NETWORK_BIKE).price = 1.5;
        signIn(3, 10);
        final ActivityController<MainActivity_> screen;
        final MainActivity_ main;
        server.latePath = NEARBY; // the bikes around the device answer once the ride began
        // While this lock is held, the server keeps back its answer to latePath. The nearby-bike
        // answer therefore arrives only after the unlock and the success event, once the ride has
        // begun.
        synchronized (server.lateAnswers) {
            screen = Robolectric.buildActivity(MainActivity_.class).setup();
            main = screen.get();
            awaitRequest("/home/Lock/ridingInfo.html");
            awaitRequest(NEARBY);
            unlock(NETWORK_BIKE);
            // What the unlock screen posts once the lock opened; the map starts TimerService, which Android then runs.
            EventUtil.post(LockingActivity.UNLOCKING_SUCCESS);
        }
        // Other services may have been started first. Each call takes the next started one until
        // TimerService's intent is found.
        Intent timer = shadowOf(app).getNextStartedService();
        while (!TimerService.class.getName().equals(timer.getComponent().getClassName()))
            timer = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so TimerService is built and
        // started here with start id 1.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
        try {
            awaitText(main, R.id.tv_riding_price, "1.50元");
            // A ride inside its first minute shows one minute and a distance of zero.
            assertTrue(text(main, R.id.tv_riding_time).startsWith("1分"));
            assertTrue(text(main, R.id.tv_riding_distance).startsWith("0.0千米"));
            assertEquals(View.VISIBLE, main.findViewById(R.id.layout_ride).getVisibility());
            awaitRequest("/home/Lock/geoLocation.html");
            BackendServer.Request sent = server.requests("/home/Lock/geoLocation.html").get(0);
            // The device location is in GCJ-02 (LAT, LNG). The app must send it converted to
            // WGS-84, compared here to 1e-7 degrees.
            double[] wgs = GCJ2WGS.transform(LAT, LNG);
            assertEquals(NETWORK_BIKE, sent.params.getString("p2_BikeNo"));
            assertEquals(wgs[0], sent.params.getDoubleValue("lat"), 1e-7);
            assertEquals(wgs[1], sent.params.getDoubleValue("lng"), 1e-7);
            // Back on the map, the lock's MAC is asked for MainActivity; the lock closes before that answer comes.
            server.latePath = "/home/Lock/getBicycleInfo.html";
            synchronized (server.lateAnswers) {
                // Pausing and resuming the screen makes the map ask for the lock's MAC again.
                screen.pause().resume();
                awaitRequest("/home/Lock/getBicycleInfo.html");
                server.closeLock(NETWORK_BIKE);
                await(new Callable<Boolean>() {
                    public Boolean call() {
                        return !CamelBikeFragment.isRiding; // TimerService's next poll ended the ride
                    }
                });
            }
            // After the lock is released, the held answer arrives for an ended ride. Neither flag
            // may stay set, or later bike and MAC requests would be blocked.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // the answer dropped during the ride blocks no later bike request
                    return !(Boolean) ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("camelbike"), "isGetingBike");
                }
            });
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !(Boolean) ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("camelbike"), "isGettingMac");
                }
            });
            assertFalse("the ended ride is not handed to MainActivity", main.isConnected());
        } finally {
            // Destroying the service stops its polling, so no poll runs into the next test.
            service.destroy();
        }
    }

    @Test
    public void j15_mainScreenOpenedMidRideShowsTheCardAndSettlesThatRide() {
        signIn(3, 10);
        // The ride is opened before the main screen exists, so the screen must find it through its
        // own ridingInfo check.
        unlock(NETWORK_BIKE);
        // With Bluetooth enabled, the map requests the lock's MAC to connect to it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final MainActivity_ main = open(MainActivity_.class);
        awaitText(main, R.id.tv_riding_bike_no, NETWORK_BIKE);
        await(new Callable<Boolean>() {
            // The settle tap must wait for that MAC request to finish, because only one may run at
            // a time.
            public Boolean call() { // the map's own MAC request (to connect the lock) is answered: one runs at a time
                return !(Boolean) ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("camelbike"), "isGettingMac");
            }
        });
        click(main, R.id.tv_riding_close_account);
        Intent settle = awaitStarted(main);
        assertStarted(CloseAccountHighVersionActivity_.class, settle);
        assertEquals(NETWORK_BIKE, settle.getStringExtra(CamelBikeFragment.intentBikeNumber));
        // The settle screen receives the ride's order number, which the server issues starting
        // with L.
        assertTrue(settle.getStringExtra(CamelBikeFragment.intentOrderNumber).startsWith("L"));
    }

    @Test
    public void j18_rideSummaryShowsTheFeeOffersTheGiftNearAPoiAndShares() {
        BackendServer.Bike bike = server.bike(NETWORK_BIKE);
        bike.price = 1.5;
        bike.gift = "2";
        bike.destination = "1";
        bike.range = "300";
        signIn(3, 10);
        unlock(NETWORK_BIKE);
        // Waiting past one second makes the ride cost one price block, 1.50. The balance is then
        // 10 − 1.5 = 8.50.
        final long start = System.currentTimeMillis();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > start + 1000; // a ride past its first second costs one block
            }
        });
        // Moving the bike 0.01 degrees of latitude takes it outside the bike's range, so the
        // geofence notice must show.
        bike.lat += 0.01; // ridden away from the geofence
        server.closeLock(NETWORK_BIKE);
        // A bus stop 110 m from where the bike stands, in the map's (GCJ-02) coordinates as AMap lists places.
        com.amap.api.maps.model.LatLng stop = GCJ2WGS.gps84_To_Gcj02(bike.lat + 0.001, bike.lng);
        PoiItem poi = new PoiItem("1", new LatLonPoint(stop.latitude, stop.longitude), "前门公交站", "");
        poi.setTypeDes("交通设施服务;公交站");
        PoiSearch.addPoi(poi);

        RideFinishActivity_ finish = open(RideFinishActivity_.class,
                new Intent(app, RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        awaitText(finish, R.id.tv_ride_cost, "1.50");
        assertEquals("1分", text(finish, R.id.tv_ride_time));
        assertEquals("8.50元", text(finish, R.id.tv_balance));
        assertEquals(View.VISIBLE, finish.findViewById(R.id.tv_geofence_notice).getVisibility());
        // Advancing the main looper by one second lets the delayed POI search run and show the
        // gift row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the POI search runs a second after the fee
        assertEquals(View.VISIBLE, finish.findViewById(R.id.layout_gift).getVisibility());
        click(finish, R.id.bt_open);
        awaitRequest("/home/Lock/getGift.html");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof GiftDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Once the gift is opened, the gift row is hidden, so it cannot be claimed twice.
        assertEquals(View.GONE, finish.findViewById(R.id.layout_gift).getVisibility());

        click(finish, R.id.tv_share); // shares the invitation code that getMyCouponCode answered
        // The share dialog's WeChat button is tapped, and the looper is idled so the share's
        // failure callback runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_weixin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享失败了", ShadowToast.getTextOfLatestToast()); // the share stand-in has no share app

        ((View) finish.findViewById(R.id.tv_card_description).getParent()).performClick();
        assertStarted(CreditCardActivity_.class, nextStarted(finish));
    }
}
