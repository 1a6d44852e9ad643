package com.obroro.baike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.Refer;
import com.obroro.gridpasswordview.GridPasswordView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** Unlock gate (J12), riding (J15) and ride summary (J18). */
public class RideJobsTest extends JobTest {

    static final String URL = "http://app.example/index.php?s=/home/Lock/bike.html&no=";
    static final String NETWORK_BIKE = "8800000001", BLUETOOTH_BIKE = "8800000002";

    @After
    public void clearRide() {
        CamelBikeFragment.isRiding = false;
        PoiSearch.clearPois();
    }

    /** Opens the main screen signed in with the given account state (the user allowed what it asks for). */
    private MainActivity_ openMain(int status, double balance) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        server.setUserStatus(PHONE, status);
        server.setBalance(PHONE, balance);
        signIn(PHONE);
        MainActivity_ main = open(MainActivity_.class);
        awaitRequest("/home/Lock/ridingInfo.html");
        return main;
    }

    /** Taps "scan to unlock" and returns the screen the gate starts. */
    private Intent tapScan(MainActivity_ main) {
        click(main, R.id.layout_scancode);
        return awaitStarted(main);
    }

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
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> cls, Intent intent) {
        assertEquals(intent.toString(), cls.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
    }

    /** A camera preview frame (NV21) that shows a QR code of the text. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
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
        MainActivity_ main = openMain(3, 0);
        // QR code through the camera: a network lock goes to LockingActivity_.
        Intent scan = tapScan(main);
        assertStarted(MipcaCaptureActivity.class, scan);
        MipcaCaptureActivity capture = open(MipcaCaptureActivity.class, scan);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(qrFrame(URL + NETWORK_BIKE, camera.getParameters().getPreviewSize()));
        returnResult(main, scan, capture);
        Intent lock = awaitStarted(main);
        assertStarted(LockingActivity_.class, lock);
        assertEquals(NETWORK_BIKE, lock.getStringExtra("url"));
        MacModel.Data info = (MacModel.Data) lock.getSerializableExtra("mac_info");
        assertEquals(server.bike(NETWORK_BIKE).mac, info.getMacaddress());
        assertArrayEquals(server.bike(NETWORK_BIKE).key, info.getKey());

        // Typed number: nine characters are refused, ten reach the Bluetooth-only unlock screen.
        scan = tapScan(main);
        capture = open(MipcaCaptureActivity.class, scan);
        click(capture, R.id.tv_capture_input);
        returnResult(main, scan, capture);
        Intent input = awaitStarted(main);
        assertStarted(InputNoActivity_.class, input);
        InputNoActivity_ typing = open(InputNoActivity_.class, input);
        GridPasswordView number = typing.findViewById(R.id.pwd_view);
        number.setPassword(BLUETOOTH_BIKE.substring(1));
        click(typing, R.id.btn_sure);
        assertFalse(typing.isFinishing());
        assertEquals("请输入正确的单车编号", ShadowToast.getTextOfLatestToast());
        number.setPassword(BLUETOOTH_BIKE);
        click(typing, R.id.btn_sure);
        returnResult(main, input, typing);
        lock = awaitStarted(main);
        assertStarted(LockBlueHighVersionActivity_.class, lock);
        assertEquals(BLUETOOTH_BIKE, lock.getStringExtra("url"));
        assertTrue(((MacModel.Data) lock.getSerializableExtra("mac_info")).isPureBlue());
    }

    @Test
    public void j12_gateSendsUsersWithoutDepositIdentityOrCreditElsewhere() {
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
}
