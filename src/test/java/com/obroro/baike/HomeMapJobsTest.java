package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.GCJ2WGS;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

/** J06–J11: the home map (MainActivity tab 1, CamelBikeFragment) and the "My Camel" tab. */
public class HomeMapJobsTest extends JobTest {
    private static final String NEARBY = "/home/Lock/nearbyBike.html";
    private static final String BIKE = "8800000001", BIKE2 = "8800000002";
    private static final String RESERVE = "/home/Reservebike/reserveBike.html";
    private static final String RESERVE_INFO = "/home/Reservebike/getReserveInfo.html";

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Screens left open would stay registered with EventBus and hear the next test's events. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void j06_nearbyBikesAndGeofencesAroundMyPositionReloadAfterLongMove() {
        MainActivity_ main = home();
        AMap map = map(main);
        LatLng sent = lastNearby();
        LatLng wgs = new GCJ2WGS().delta(LAT, LNG);
        assertEquals(wgs.latitude, sent.latitude, 1e-6);
        assertEquals(wgs.longitude, sent.longitude, 1e-6);
        BackendServer.Bike bike = server.bike(BIKE);
        assertNear(GCJ2WGS.gps84_To_Gcj02(bike.lat, bike.lng), marker(map, BIKE).getPosition());
        // the server's fence: a circle of its range and an untitled "P" marker
        boolean circle = false, parking = false;
        for (Circle c : map.getCircles()) circle |= c.getRadius() == 100;
        for (Marker m : map.getMapScreenMarkers()) parking |= m.getTitle() == null;
        assertTrue(circle && parking);

        int before = server.requests(NEARBY).size();
        move(map, LAT + 0.002, LNG); // about 220 m: no reload
        assertEquals(before, server.requests(NEARBY).size());
        move(map, LAT + 0.006, LNG); // about 440 m from the last centre: reload there
        awaitRequests(NEARBY, before + 1);
        assertEquals(new GCJ2WGS().delta(LAT + 0.006, LNG).latitude, lastNearby().latitude, 1e-6);
    }

    @Test
    public void j07_tappedBikeShowsWalkRouteAddressDistanceAndTime() {
        MainActivity_ main = home();
        Marker bike = marker(map(main), BIKE);
        tapBike(main, bike);
        LatLng me = new LatLng(LAT, LNG), to = bike.getPosition();
        int metres = (int) AMapUtils.calculateLineDistance(me, to);
        assertEquals(metres + "米", text(main, R.id.tv_distance));
        assertEquals(Math.round(metres / 1.2f) / 60 + "分钟", text(main, R.id.tv_time));
        assertEquals(String.format(java.util.Locale.US, "%.6f,%.6f", to.latitude, to.longitude), text(main, R.id.tv_address));
        assertTrue(marker(map(main), "起点") != null);
    }

    @Test
    public void j08_reserveCancelReserveAnotherRestoreAfterRestartAndExpire() {
        MainActivity_ main = home();
        reserve(main, BIKE);
        click(main, R.id.btn_cancel_book);
        confirm();
        awaitRequest("/home/Reservebike/cancelReserve.html");
        awaitShown(main, R.id.layout_reserving, false);
        reserve(main, BIKE2); // the same screen reserves another bike

        ActivityController<?> c = opened.get(0);
        int asked = server.requests(RESERVE_INFO).size();
        c.recreate(); // the system restarts the screen
        main = (MainActivity_) c.get();
        awaitRequests(RESERVE_INFO, asked + 1);
        awaitShown(main, R.id.layout_reserving, true);
        assertTrue(text(main, R.id.reserving_bike_no).contains(BIKE2));

        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES); // the countdown runs out
        awaitShown(main, R.id.layout_reserving, false);
        assertNull(ACache.get(app).getAsObject("book_flag"));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in a verified user, opens the main screen and waits for the bikes around the device. */
    private MainActivity_ home() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        final MainActivity_ main = start(MainActivity_.class);
        // the first answer (for the map's initial centre) draws the 2 × 1000 m range circle
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Circle c : map(main).getCircles()) if (c.getRadius() == 2000) return true;
                return false;
            }
        });
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the fragment recentres on the device after 2 s
        await(new Callable<Boolean>() {
            public Boolean call() {
                return marker(map(main), BIKE) != null;
            }
        });
        return main;
    }

    private <T extends android.app.Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        opened.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static Fragment tab(MainActivity_ main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AMap map(MainActivity_ main) {
        return ((MapView) tab(main, "camelbike").getView().findViewById(R.id.map)).getMap();
    }

    private static Marker marker(AMap map, String title) {
        for (Marker m : map.getMapScreenMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    private void tapBike(MainActivity_ main, Marker bike) {
        assertTrue(map(main).tapMarker(bike));
        awaitShown(main, R.id.layout_reserve, true);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the bike, reserves it and waits for the countdown card naming it. */
    private void reserve(MainActivity_ main, String bike) {
        int before = server.requests(RESERVE).size();
        tapBike(main, marker(map(main), bike));
        click(main, R.id.btn_reserve);
        confirm();
        awaitRequests(RESERVE, before + 1);
        assertEquals(bike, server.requests(RESERVE).get(before).params.getString("p2_BikeNo"));
        awaitShown(main, R.id.layout_reserving, true);
        assertTrue(text(main, R.id.reserving_bike_no).contains(bike));
    }

    private static void move(AMap map, double lat, double lng) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        ShadowLooper.idleMainLooper();
    }

    private LatLng lastNearby() {
        List<BackendServer.Request> r = server.requests(NEARBY);
        JSONObject p = r.get(r.size() - 1).params;
        return new LatLng(p.getDoubleValue("p2_Latitude"), p.getDoubleValue("p3_Longitude"));
    }

    private void awaitRequests(final String path, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests(path).size() >= count;
            }
        });
    }

    private static void awaitShown(final MainActivity_ main, final int id, final boolean shown) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return (main.findViewById(id).getVisibility() == View.VISIBLE) == shown;
            }
        });
    }

    /** The confirm button of the dialog shown last (MyCustomDialog). */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.findViewById(R.id.btn_confirmd).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(MainActivity_ main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }
}
