/*
 * Exercises unlocking and ending rides with the bike's lock over Bluetooth on Robolectric, with a
 * LockStandIn answering as the lock and the backend server recording every request. phoneReady
 * prepares the phone and the lock. scanBike builds MainActivity_ once and makes its map fragment
 * start the unlock screen it picks, and each test then opens that screen and waits on its message,
 * its result or the server's request log. The lock, the main screen and the app's static riding
 * flags carry over between rides within a test, and lockOutOfRange resets them. The main looper's
 * clock moves only when a test idles it, so the app's timers run only then; await, open, click and
 * the other helpers used but not declared here come from JobTest.
 */
package com.obroro.baike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.obroro.baike.controller.lock.BluetoothVersionCompatter;
import com.obroro.baike.controller.lock.CloseAccountHighVersionActivity_;
import com.obroro.baike.controller.lock.LockBlueHighVersionActivity_;
import com.obroro.baike.controller.lock.LockingActivity_;
import com.obroro.baike.controller.lock.TimerService;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.main.MainActivity;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.pref.ACache;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import quasato.yuxi.com.bluelab.services.BluetoothService;
import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import standin.BackendServer;
import standin.LockStandIn;

/** Unlocking and ending rides with the bike's lock over Bluetooth (J13, J14, J16, J17), against the lock stand-in. */
public class BluetoothJobsTest extends JobTest {
    /**
     * NET_BIKE is opened through LockingActivity_, over Bluetooth or by the network fallback,
     * while BLUE_BIKE goes to LockBlueHighVersionActivity_; server.bike(...) resolves either
     * number to its MAC and key.
     */
    private static final String NET_BIKE = "8800000001", BLUE_BIKE = "8800000002";
    /**
     * Replaced when a test moves to another bike; each replacement stops the previous one first,
     * so only one lock answers at a time.
     */
    private LockStandIn lock;
    /**
     * Built lazily by scanBike and then reused, so the map fragment and its lock session persist
     * from one ride to the next.
     */
    private ActivityController<MainActivity_> main;

    /**
     * The static flags outlive a single test, so they are put back to their starting values here
     * together with the lock and the main screen.
     */
    @After
    public void lockOutOfRange() {
        if (lock != null) lock.stop();
        if (main != null) main.pause().stop().destroy();
        CamelBikeFragment.isRiding = false;
        MainActivity.receiveInfo = true;
    }

    @Test
    public void j13_unlockOverBluetoothPostsUnlockingSuccess() {
        BluetoothAdapter adapter = phoneReady(NET_BIKE); // the phone is not discoverable, as usual
        ActivityController<LockingActivity_> locking = Robolectric.buildActivity(LockingActivity_.class,
                scanBike(NET_BIKE, LockingActivity_.class)).setup();
        awaitMessage(locking.get(), "开锁成功");
        assertTrue(lock.bike.lockOpen);
        assertEquals(1, server.requests("/home/Lock/addLog.html").size());
        assertEquals(1, server.requests("/home/Lock/upLogByOpen.html").size());
        assertTrue("the map switched to riding on unlocking_success", CamelBikeFragment.isRiding);
        // The lock closes and a poll ends the ride; with Bluetooth on again the same bike, then another one, unlock over Bluetooth too.
        server.addBike("8800000004", LAT, LNG, false);
        // The first pass unlocks NET_BIKE again and the second unlocks 8800000004; each pass
        // destroys the previous screen, shuts the lock, polls so the ride ends, then creates a new
        // lock for the bike and scans it.
        for (String bike : new String[]{NET_BIKE, "8800000004"}) {
            locking.pause().stop().destroy();
            lock.close();
            pollRide();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !CamelBikeFragment.isRiding;
                }
            });
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the rider walks on, past the last scan's timeout
            lock.stop();
            lock = new LockStandIn(server, bike);
            shadowOf(adapter).setEnabled(true); // the ride's end turned it off (BluetoothService.close)
            locking = Robolectric.buildActivity(LockingActivity_.class, scanBike(bike, LockingActivity_.class)).setup();
            awaitMessage(locking.get(), "开锁成功");
            // The openLock log is empty across all three unlocks, so every unlock went over
            // Bluetooth.
            assertTrue(bike + " unlocked over Bluetooth", server.requests("/home/Lock/openLock.html").isEmpty());
            List<BackendServer.Request> addLog = server.requests("/home/Lock/addLog.html");
            // Only the latest addLog entry is checked, since the earlier rides added their own.
            assertEquals(bike, addLog.get(addLog.size() - 1).params.getString("p2_BikeNo"));
            assertTrue(lock.bike.lockOpen);
        }
        // Three unlocks in all, the first one plus one per pass, and each one asks for permission
        // and reports the open once.
        assertEquals(3, server.requests("/home/Lock/checkOpenAuth.html").size());
        assertEquals(3, server.requests("/home/Lock/upLogByOpen.html").size());
        // Closed as at a ride's end and set up again, the service connects to the lock asked for (checkOpenAuth's
        // answer may connect before any scan finds it), not to the last one.
        locking.pause().stop().destroy();
        BluetoothLeService service = App.getInstance().getBluetoothLeService();
        service.close();
        service.initBluetooth(Build.VERSION.SDK_INT);
        assertTrue(service.connect(server.bike(NET_BIKE).mac));
        assertEquals(server.bike(NET_BIKE).mac, service.mBluetoothGatt.getDevice().getAddress());
        // Closed while another app searches for devices, it ends that search, closes the lock's link and leaves Bluetooth on.
        adapter.startDiscovery();
        service.close();
        assertNull(service.mBluetoothGatt);
        assertTrue(adapter.isEnabled());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void j13_withBluetoothOffUnlockFallsBackToOpenLockAndPolling() {
        // Turning the adapter off after phoneReady keeps the lock and the bindings in place, so
        // the missing radio alone forces the network path.
        shadowOf(phoneReady(NET_BIKE)).setEnabled(false);
        Activity locking = open(LockingActivity_.class, scanBike(NET_BIKE, LockingActivity_.class));
        awaitMessage(locking, "开锁成功");
        // The fallback shows in the open command and the lock check both naming the bike, and in
        // the cached riding_status of "1".
        assertEquals(NET_BIKE, server.requests("/home/Lock/openLock.html").get(0).params.getString("p2_Url"));
        assertEquals(NET_BIKE, server.requests("/home/Lock/checkLock.html").get(0).params.getString("p2_Denumber"));
        assertEquals("1", ACache.get(app).getAsString("riding_status"));
        assertTrue(CamelBikeFragment.isRiding);
    }

    @Test
    public void j13_bluetoothTurnedOffWhileTheScanRunsFallsBackToOpenLock() {
        BluetoothAdapter adapter = phoneReady(BLUE_BIKE); // the network bike's lock is out of range
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // the phone's "Bluetooth scanning" setting is off
        Activity locking = open(LockingActivity_.class, scanBike(NET_BIKE, LockingActivity_.class));
        // Waiting for the MAC lookup ensures the scan has begun before the clock moves; 2 s into
        // it Bluetooth goes off, and 10 s more carry it past the scan's window.
        awaitRequest("/home/Lock/getBicycleInfo.html");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(adapter).setEnabled(false); // the rider turns Bluetooth off before the scan's 10 s run out
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        awaitMessage(locking, "开锁成功");
        assertEquals(NET_BIKE, server.requests("/home/Lock/openLock.html").get(0).params.getString("p2_Url"));
    }

    @Test
    public void j13_lateMacLookupFailureKeepsTheNetworkUnlockPolling() {
        phoneReady(NET_BIKE);
        Intent unlock = scanBike(NET_BIKE, LockingActivity_.class);
        final int asked = server.requests("/home/Lock/getBicycleInfo.html").size(); // by the map
        // The server is in trouble: no unlock permission, no open command, no MAC, and the MAC answers come last.
        server.failPaths.addAll(Arrays.asList("/home/Lock/checkOpenAuth.html", "/home/Lock/openLock.html",
                "/home/Lock/getBicycleInfo.html"));
        server.latePath = "/home/Lock/getBicycleInfo.html";
        final Activity locking;
        // The screen is opened and the first checkLock is awaited while the test holds
        // server.lateAnswers' monitor, so together with latePath the getBicycleInfo answers come
        // after the network polling has started.
        synchronized (server.lateAnswers) {
            locking = open(LockingActivity_.class, unlock);
            awaitRequest("/home/Lock/checkLock.html"); // the network unlock polls the lock
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Six lookups beyond the map's own count come from the unlock screen, and its
                // get_mac_times counter at zero marks the end of its retries.
                return server.requests("/home/Lock/getBicycleInfo.html").size() == asked + 6
                        && (Integer) ReflectionHelpers.getField(locking, "get_mac_times") == 0; // the MAC lookup gave up
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the polling goes on to its end, about 28 s
                return ((TextView) locking.findViewById(R.id.tv_msg)).getText().toString().equals(app.getString(R.string.unlock_failed));
            }
        });
    }

    @Test
    public void j13_failedOpenReportShowsTheFailure() {
        phoneReady(NET_BIKE);
        Intent unlock = scanBike(NET_BIKE, LockingActivity_.class);
        server.failPaths.add("/home/Lock/upLogByOpen.html");
        awaitMessage(open(LockingActivity_.class, unlock), app.getString(R.string.unlock_failed));
        // The empty openLock log shows the open went over Bluetooth, so the failure comes only
        // from the rejected upLogByOpen report.
        assertTrue(server.requests("/home/Lock/openLock.html").isEmpty());
    }

    @Test
    public void j13_slowServiceDiscoveryStillUnlocksOverBluetooth() {
        phoneReady(NET_BIKE);
        lock.discoveryMs = 4000; // the screen looks for the services 3 s after connecting
        Activity locking = open(LockingActivity_.class, scanBike(NET_BIKE, LockingActivity_.class));
        awaitMessage(locking, "开锁成功");
        // Though discovery outlasts the screen's 3 s wait, no network open is needed and the open
        // is reported once.
        assertTrue(server.requests("/home/Lock/openLock.html").isEmpty());
        assertEquals(1, server.requests("/home/Lock/upLogByOpen.html").size());
    }

    @Test
    public void j14_bluetoothOnlyUnlockHandsTheLockSessionToTheMainScreen() {
        Activity blue = unlockBluetoothOnly();
        assertTrue(lock.bike.lockOpen);
        assertEquals(1, server.requests("/home/Lock/upLogByOpen.html").size());
        assertEquals(app.getString(R.string.bluetooth_unlock_success),
                ((TextView) blue.findViewById(R.id.tv_msg)).getText().toString());
        assertTrue("MainActivity keeps the lock session", main.get().isConnected());
    }

    @Test
    public void j14_theMainScreenTakesUpTheLockOnceLocationIsAllowed() {
        phoneReady(BLUE_BIKE);
        Intent unlock = scanBike(BLUE_BIKE, LockBlueHighVersionActivity_.class);
        // The main screen is paused as if the unlock screen covered it, so the result handed over
        // later arrives before onResume, in Android's order.
        main.pause();
        final Activity blue = open(LockBlueHighVersionActivity_.class, unlock);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(blue).getResultCode() == Activity.RESULT_OK;
            }
        });
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(location); // the rider took location back meanwhile
        shadowOf(main.get()).receiveResult(unlock, Activity.RESULT_OK, shadowOf(blue).getResultIntent());
        main.resume();
        // Resumed without location, the main screen asks for it under REQUEST_LOCATION_PERMISSION;
        // Robolectric does not answer permission requests, so the grant is passed to
        // onRequestPermissionsResult by hand.
        assertEquals(MainActivity.REQUEST_LOCATION_PERMISSION, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(location);
        main.get().onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_PERMISSION,
                new String[]{location[0]}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(main.get(), "getStatusBytes") != null; // the main screen polls the lock
            }
        });
    }

    /** The lock is found while the phone still holds a link to it; Bluetooth turned off and on again, the screen scans again. */
    @Test
    public void j14_bluetoothBackOnAfterTheLockWasFoundScansAgain() {
        BluetoothAdapter adapter = phoneReady(BLUE_BIKE);
        // Registers the lock's MAC with BluetoothManager as a connected GATT device, so the screen
        // finds a link to the lock that the phone already holds.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT,
                BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(server.bike(BLUE_BIKE).mac));
        Intent unlock = scanBike(BLUE_BIKE, LockBlueHighVersionActivity_.class);
        main.pause();
        ActivityController<LockBlueHighVersionActivity_> blue = Robolectric.buildActivity(LockBlueHighVersionActivity_.class, unlock).setup();
        // The bluetooth_connected toast shows that the screen has reached the lock before
        // Bluetooth is cycled.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.bluetooth_connected).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A STATE_ON broadcast stands for Bluetooth coming back, after which the screen's
        // scanningThread must be running again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(((Thread) ReflectionHelpers.getField(blue.get(), "scanningThread")).isAlive());
        // This screen is local to the test and lockOutOfRange does not close it, so it is torn
        // down here.
        blue.pause().stop().destroy();
    }

    @Test
    public void j14_failedOpenReportShowsTheFailureAndLetsTheRiderLeave() {
        phoneReady(BLUE_BIKE);
        server.failPaths.add("/home/Lock/upLogByOpen.html");
        Intent unlock = scanBike(BLUE_BIKE, LockBlueHighVersionActivity_.class);
        main.pause();
        Activity blue = open(LockBlueHighVersionActivity_.class, unlock);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The failure is shown in a MyCustomDialog, and its confirm button must finish the
                // unlock screen.
                return ShadowDialog.getLatestDialog() instanceof MyCustomDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        assertTrue(blue.isFinishing());
    }

    @Test
    public void j16_closingTheLockEndsTheRideWithPosition() {
        unlockBluetoothOnly();
        String logId = server.requests("/home/Lock/upLogByOpen.html").get(0).params.getString("p2_LogId");
        String battery = String.valueOf(lock.bike.battery); // the server takes the reported battery over
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(main.get(), "getStatusBytes") != null; // the main screen polled the lock
            }
        });
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone that writes 39,9087
        BackendServer.Request close;
        try {
            lock.close();
            close = awaitClose(logId);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(BLUE_BIKE, close.params.getString("p3_BikeNum"));
        // Double.parseDouble accepts only a dot, so a value written with the German comma would
        // fail here; the 0.01 margin compares the reported position with LAT and LNG.
        assertEquals(LAT, Double.parseDouble(close.params.getString("p4_Lat")), 0.01);
        assertEquals(LNG, Double.parseDouble(close.params.getString("p5_Lng")), 0.01);
        assertEquals(battery, close.params.getString("p6_Bat"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !main.get().isConnected();
            }
        });
        // A second ride on another Bluetooth-only bike: its lock is shut without a word, the main screen's polling finds it.
        lock.stop();
        // Added with true and then unlocked through unlockBluetoothOnly, unlike 8800000004, which
        // j13 adds with false and unlocks through LockingActivity_.
        lock = new LockStandIn(server, server.addBike("8800000003", LAT, LNG, true).number);
        // A fixed 47 gives the close report's p6_Bat a known value to match.
        lock.bike.battery = 47;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the ride's end turned it off (BluetoothService.close)
        unlockBluetoothOnly(lock.bike.number);
        server.closeLock(lock.bike.number);
        // get(1) is the second open report of this test, so its log id belongs to this ride and
        // not the first.
        close = awaitClose(server.requests("/home/Lock/upLogByOpen.html").get(1).params.getString("p2_LogId"));
        assertEquals("47", close.params.getString("p6_Bat"));
    }

    @Test
    public void j17_manualSettlementChecksTheLockThenSettlesWithBattery() {
        unlockBluetoothOnly();
        // The poll makes the main screen show the ride in progress before the settlement starts.
        pollRide();
        awaitText(main.get(), R.id.tv_riding_bike_no, BLUE_BIKE);
        String logId = server.requests("/home/Lock/upLogByOpen.html").get(0).params.getString("p2_LogId");
        String battery = String.valueOf(lock.bike.battery); // the server takes the reported battery over
        // Hands the settlement the ride's log id, the lock's MAC, number and key, a shown amount
        // of 1.00元, the rider's id and the map's request code; the screen it starts is caught by
        // awaitStarted.
        BluetoothVersionCompatter.goToCloseAccount(main.get(), logId, lock.bike.mac, BLUE_BIKE, lock.bike.key, "1.00元",
                server.userId(PHONE), map().requestCloseAccountCode);
        main.pause();
        final Activity settle = open(CloseAccountHighVersionActivity_.class, awaitStarted(main.get(), CloseAccountHighVersionActivity_.class));
        awaitText(settle, R.id.tv_close_account_amount, "1.00");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.bluetooth_ready));
            }
        });
        // The first attempt comes while the lock is still open, so the screen must show its
        // failure dialog and send nothing to upLogByClose.
        click(settle, R.id.bt_close_account);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return settle.findViewById(R.id.dialog_close_account_failed).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue("the lock is still open: nothing settled", server.requests("/Home/Lock/upLogByClose.html").isEmpty());
        lock.close();
        // Dismissing the dialog and then waiting out the 3 s lockout lets the second tap through.
        click(settle, R.id.tv_known);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the button is off for 3 s after a tap
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone that writes decimals with a comma
        try {
            click(settle, R.id.bt_close_account);
            // Close reports are looked up under /Home/Lock/, while the other lock calls use
            // /home/Lock/.
            awaitRequest("/Home/Lock/upLogByClose.html");
        } finally {
            Locale.setDefault(locale);
        }
        BackendServer.Request close = server.requests("/Home/Lock/upLogByClose.html").get(0);
        assertEquals(logId, close.params.getString("p2_LogId"));
        assertEquals(battery, close.params.getString("p6_Bat"));
        // RESULT_OK is the settlement's handover to the main screen; the ride itself ends only
        // when the next poll sees it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(settle).getResultCode() == Activity.RESULT_OK;
            }
        });
        // The ride's TimerService polls: the ride has ended, and the main screen lets the lock go.
        pollRide();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !main.get().isConnected();
            }
        });
        // The next ride, on a network lock unlocked over Bluetooth: the main screen takes up that lock, not the last one.
        lock.stop();
        lock = new LockStandIn(server, NET_BIKE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the ride's end turned it off (BluetoothService.close)
        // The main screen resumes only for the scan and pauses again before the unlock screen
        // opens, as when another screen covers it.
        main.resume();
        Intent unlock = scanBike(NET_BIKE, LockingActivity_.class);
        main.pause();
        awaitMessage(open(LockingActivity_.class, unlock), "开锁成功");
        assertTrue(server.requests("/home/Lock/openLock.html").isEmpty());
        // deviceWeakReference must hold the new lock's MAC, which shows the session moved to this
        // lock and not the previous one.
        WeakReference<BluetoothDevice> device = ReflectionHelpers.getField(main.get(), "deviceWeakReference");
        assertEquals(lock.bike.mac, device.get().getAddress());
        main.resume();
        pollRide();
        awaitText(main.get(), R.id.tv_riding_bike_no, NET_BIKE);
        // After a pause and a resume the main screen takes up the lock again, and the wait ends
        // once its key field equals this lock's key.
        main.pause().resume();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals(lock.bike.key, (byte[]) ReflectionHelpers.getField(main.get(), "key"));
            }
        });
        // Bluetooth goes off and the lock's connections drop; the rider shuts the lock meanwhile. Back on, the main
        // screen reconnects through BluetoothLeService, finds the lock shut and ends the ride.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        WeakReference<BluetoothGatt> gatt = ReflectionHelpers.getField(main.get(), "gattWeakReference");
        // Both links drop: the main screen's own GATT and the one BluetoothLeService holds.
        shadowOf(gatt.get()).notifyDisconnection(lock.bike.mac);
        shadowOf(App.getInstance().getBluetoothLeService().mBluetoothGatt).notifyDisconnection(lock.bike.mac);
        final Intent[] enable = new Intent[1];
        // Drains started activities until the request to enable Bluetooth turns up; other intents
        // started in the meantime are skipped.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(main.get()).getNextStartedActivity();
                if (i != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) enable[0] = i;
                return enable[0] != null;
            }
        });
        // The lock is shut while Bluetooth is off, so only the reconnect can find out about it.
        lock.close();
        shadowOf(adapter).setEnabled(true);
        // Answering the enable request with RESULT_OK starts the reconnect through
        // BluetoothLeService.
        shadowOf(main.get()).receiveResult(enable[0], Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the token request waits 500 ms after discovery
        await(new Callable<Boolean>() {
            public Boolean call() {
                // More than one report, because the first settlement already made one; get(1) is
                // this ride's.
                return server.requests("/Home/Lock/upLogByClose.html").size() > 1;
            }
        });
        assertEquals(NET_BIKE, server.requests("/Home/Lock/upLogByClose.html").get(1).params.getString("p3_BikeNum"));
    }

    @Test
    public void lockKeyRoundTripsThroughTheSavedRideInfo() {
        byte[] key = server.bike(BLUE_BIKE).key;
        // The key's bytes must come back unchanged through toIntArray and then fromIntArray.
        assertArrayEquals(key, BluetoothUtil.fromIntArray(BluetoothUtil.toIntArray(key)));
    }

    /** Bluetooth-only bike: the unlock screen opens over the map, unlocks and hands its result to MainActivity. */
    private Activity unlockBluetoothOnly() {
        phoneReady(BLUE_BIKE);
        return unlockBluetoothOnly(BLUE_BIKE);
    }

    /**
     * Waits for the unlock screen's RESULT_OK, then hands that result to the paused main screen
     * and resumes it, the order Android uses.
     */
    private Activity unlockBluetoothOnly(String bike) {
        Intent unlock = scanBike(bike, LockBlueHighVersionActivity_.class);
        main.pause();
        final Activity blue = open(LockBlueHighVersionActivity_.class, unlock);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(blue).getResultCode() == Activity.RESULT_OK;
            }
        });
        shadowOf(main.get()).receiveResult(unlock, Activity.RESULT_OK, shadowOf(blue).getResultIntent());
        main.resume();
        return blue;
    }

    /** A verified rider's phone with Bluetooth on, location granted and the app's services bindable; the bike's lock in range. */
    private BluetoothAdapter phoneReady(String bike) {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bindable(BluetoothLeService.class);
        bindable(BluetoothService.class);
        // Created without stopping an earlier lock, so this runs once per test, before any lock
        // exists; later bikes are swapped in by stopping lock first.
        lock = new LockStandIn(server, bike);
        return adapter;
    }

    /** The main screen gets the scanner's result for the bike's code and opens the unlock screen it chooses. */
    private Intent scanBike(String bike, Class<?> screen) {
        // Built once per test, so later calls reuse it and map() always reaches the same fragment.
        if (main == null) main = Robolectric.buildActivity(MainActivity_.class).setup();
        // Feeds the map what the scanner would return: the bike's number in the url extra's query,
        // under requestUnlock with REQUEST_BLUETOOTH_LOCK as the result code. The map picks the
        // unlock screen, and awaitStarted returns that intent.
        map().onActivityResult(map().requestUnlock, CamelBikeFragment.REQUEST_BLUETOOTH_LOCK,
                new Intent().putExtra("url", "http://app.example/bike?no=" + bike));
        return awaitStarted(main.get(), screen);
    }

    /** One poll of the ride's TimerService (the map starts it; Android runs it). */
    private void pollRide() {
        // A fresh service is created and started once with CHECK_RIDING_ONCE, so each call makes
        // exactly one poll.
        Robolectric.buildService(TimerService.class, new Intent(app, TimerService.class)
                .putExtra("flags", TimerService.CHECK_RIDING_ONCE)).create().startCommand(0, 1);
    }

    /** Waits for the app's upLogByClose of the ride and returns it. */
    private BackendServer.Request awaitClose(final String logId) {
        final BackendServer.Request[] close = new BackendServer.Request[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Checks every close report on each round and keeps the last one with this log id,
                // so the closes of earlier rides never match.
                for (BackendServer.Request r : server.requests("/Home/Lock/upLogByClose.html"))
                    if (logId.equals(r.params.getString("p2_LogId"))) close[0] = r;
                return close[0] != null;
            }
        });
        return close[0];
    }

    private CamelBikeFragment map() {
        // Finds the fragment by the tag camelbike, and gives null if no fragment carries it.
        return (CamelBikeFragment) main.get().getSupportFragmentManager().findFragmentByTag("camelbike");
    }

    /** Waits for the screen's message while the app's own delays (token request, polling) run on the clock. */
    private static void awaitMessage(final Activity activity, final String text) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each check moves the main looper's clock 100 ms, so the app's delayed posts come
                // due while await keeps checking.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ((TextView) activity.findViewById(R.id.tv_msg)).getText().toString().contains(text);
            }
        });
    }

    private Intent awaitStarted(final Activity from, final Class<?> screen) {
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Drains every started intent and keeps the last one aimed at screen; intents for
                // other classes, or with no component, are dropped.
                for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) started[0] = i;
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Android's part: binding one of the app's services hands the caller its binder. */
    private void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        // setupService creates the service, and its onBind binder is registered for this intent,
        // so the app's bindService gets that binder back.
        Service service = Robolectric.setupService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
    }
}
