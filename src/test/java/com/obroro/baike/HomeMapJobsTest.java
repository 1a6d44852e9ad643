package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.countdownview.CountdownView;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.obroro.baike.controller.address.SearchAcivity_;
import com.obroro.baike.controller.callcenter.BugSubmitActivity_;
import com.obroro.baike.controller.callcenter.IllegallyParkActivity_;
import com.obroro.baike.controller.callcenter.UnlockingActivity_;
import com.obroro.baike.controller.callcenter.UserServiceActivity_;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.wallet.MyWalletActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.ReserveModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.Refer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

/** J06–J11: the home map (MainActivity tab 1, CamelBikeFragment) and the "My Camel" tab. */
public class HomeMapJobsTest extends JobTest {
    /**
     * Path of the nearby-bikes request; its last entry holds the centre the map asked about.
     */
    private static final String NEARBY = "/home/Lock/nearbyBike.html";
    private static final String BIKE = "8800000001", BIKE2 = "8800000002";
    private static final String ADOPT = "/home/Adopt/adoptBikeList.html";
    /**
     * Reserve and reserve-info requests are counted before and after an action to prove that
     * exactly that action asked the server.
     */
    private static final String RESERVE = "/home/Reservebike/reserveBike.html";
    private static final String RESERVE_INFO = "/home/Reservebike/getReserveInfo.html";

    /**
     * Controllers for every started screen, in start order; index 0 is the first main screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Screens left open would stay registered with EventBus and hear the next test's events. */
    @After
    public void closeScreens() {
        // Clears the place results added to PoiSearch so the next test's search starts empty.
        PoiSearch.clearPois();
        for (ActivityController<?> c : opened) {
            // Each controller is taken through pause, stop and destroy in the usual lifecycle
            // order.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void j06_nearbyBikesAndGeofencesAroundMyPositionReloadAfterLongMove() {
        MainActivity_ main = home();
        AMap map = map(main);
        // the centre goes out in WGS-84 (back in GCJ-02 it is the device's position); a bike standing
        // there comes back drawn on the device's position
        LatLng sent = lastNearby();
        // Converting the sent WGS-84 centre back through the GPS converter must land within 2e-6
        // degrees of the device's GCJ-02 position.
        assertNear(new LatLng(LAT, LNG), new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS).coord(sent).convert());
        // A gap of over 300 m shows the centre really was converted, not sent as the raw device
        // position.
        assertTrue(AMapUtils.calculateLineDistance(sent, new LatLng(LAT, LNG)) > 300); // a real offset
        server.addBike("8800000009", sent.latitude, sent.longitude, false);
        click(main, R.id.iv_refresh);
        awaitMarker(main, "8800000009");
        assertNear(new LatLng(LAT, LNG), marker(map, "8800000009").getPosition());
        // the server's fence: a circle of its range and an untitled "P" marker
        boolean circle = false, parking = false;
        // Range 100 is the server fence's radius; a 2000 m circle drawn around the user also
        // exists, so radius tells them apart.
        for (Circle c : map.getCircles()) circle |= c.getRadius() == 100;
        // Bike markers carry their number as title, so the fence's "P" marker is the one with no
        // title.
        for (Marker m : map.getMapScreenMarkers()) parking |= m.getTitle() == null;
        assertTrue(circle && parking);

        int before = server.requests(NEARBY).size();
        // 0.002 degrees of latitude is about 222 m, too short a move to reload the bikes.
        move(map, LAT + 0.002, LNG); // about 220 m: no reload
        assertEquals(before, server.requests(NEARBY).size());
        // The last reload centre is still LAT, but the previous move placed the camera at LAT +
        // 0.002, so this step is 0.004 degrees, about 445 m, beyond the reload distance.
        move(map, LAT + 0.006, LNG); // about 440 m from the last centre: reload there
        awaitRequests(NEARBY, before + 1);
        // The reload asks about the new camera centre converted to WGS-84 with GCJ2WGS.
        assertNear(new GCJ2WGS().delta(LAT + 0.006, LNG), lastNearby());
    }

    @Test
    public void j07_tappedBikeShowsWalkRouteAddressDistanceAndTime() {
        MainActivity_ main = home();
        // A null title finds the untitled fence marker; tapping it must not open the bike card.
        awaitMarker(main, null); // a geofence "P" marker: its tap opens no bike card
        assertTrue(map(main).tapMarker(marker(map(main), null)));
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.layout_reserve).getVisibility() != View.VISIBLE);
        Marker bike = marker(map(main), BIKE);
        tapBike(main, bike);
        LatLng me = new LatLng(LAT, LNG), to = bike.getPosition();
        // The card shows the straight-line distance truncated to whole metres, e.g. 600.7 m reads
        // "600米".
        int metres = (int) AMapUtils.calculateLineDistance(me, to);
        assertEquals(metres + "米", text(main, R.id.tv_distance));
        int minutes = Integer.parseInt(text(main, R.id.tv_time).replace("分钟", ""));
        // Minutes come from walking at 1.2 m/s: 600 m gives 600 / 1.2 / 60 = 8.3, so 8 passes with
        // the tolerance of 1.
        assertEquals(metres / 1.2 / 60, minutes, 1); // at walking pace
        // With no address returned, the card shows the bike's coordinates to six decimals with US
        // number formatting.
        assertEquals(String.format(java.util.Locale.US, "%.6f,%.6f", to.latitude, to.longitude), text(main, R.id.tv_address));
        assertNotNull(marker(map(main), "起点")); // the route's start
        // A location update while a route is shown must not clear the route's start marker.
        setLocation(LAT, LNG); // a location update while the route is shown
        ShadowLooper.idleMainLooper();
        assertNotNull(marker(map(main), "起点"));
    }

    @Test
    public void j08_reserveCancelReserveAnotherRestoreAfterRestartAndExpire() {
        MainActivity_ main = home();
        // First reserve, cancel, then reserve another bike, so the later restarts must restore
        // BIKE2, not BIKE.
        reserve(main, BIKE);
        click(main, R.id.btn_cancel_book);
        confirm();
        awaitRequest("/home/Reservebike/cancelReserve.html");
        awaitShown(main, R.id.layout_reserving, false);
        reserve(main, BIKE2); // the same screen reserves another bike

        ActivityController<?> c = opened.get(0);
        int asked = server.requests(RESERVE_INFO).size();
        // After a recreate the screen asks the server for its booking again instead of trusting
        // saved state.
        c.recreate(); // the system restarts the screen
        main = (MainActivity_) c.get();
        awaitRequests(RESERVE_INFO, asked + 1);
        awaitBooked(main, BIKE2);

        opened.remove(0).pause().stop().destroy(); // the app is ended without saving the screen's state
        // Clearing the static position makes the new screen start as in a fresh process.
        CamelBikeFragment.myPosition = null; // and its process with it
        main = start(MainActivity_.class); // as the splash starts it
        awaitBooked(main, BIKE2);

        // Fifteen simulated minutes let the booking's countdown reach zero, which must hide the
        // card and drop book_flag from the cache.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES); // the countdown runs out
        awaitShown(main, R.id.layout_reserving, false);
        assertNull(ACache.get(app).getAsObject("book_flag"));
    }

    @Test
    public void j08_backDeclinedThenScanCancelsTheBookingAndStays() {
        MainActivity_ main = home();
        reserve(main, BIKE);
        // The back key is sent as a lone ACTION_UP to the map tab's view, which answers it with a
        // confirm dialog.
        tab(main, "camelbike").getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick(); // keeps the booking
        ShadowLooper.idleMainLooper();
        // Scanning while a booking is held cancels it on the server before the scanner opens.
        click(main, R.id.layout_scancode); // scanning cancels the booking first
        awaitRequest("/home/Reservebike/cancelReserve.html");
        awaitShown(main, R.id.layout_reserving, false);
        // Declining the back dialog and scanning must leave the main screen open.
        assertFalse(main.isFinishing());
        assertEquals(MipcaCaptureActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void j08_bookingHeldOnServerIsTakenUpAtFirstStart() {
        // The booking is made through ApiHelper before the main screen exists, as if made on
        // another device.
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        final ReserveModel[] held = new ReserveModel[1];
        new ApiHelper(app).reserveBike(server.userId(PHONE), BIKE, new DefaultHttpUIDelegate(app, new Refer<Toast>()), null,
                new ApiCallback<ReserveModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, ReserveModel m) {
                        held[0] = m;
                    }
                });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return held[0] != null;
            }
        });
        MainActivity_ main = start(MainActivity_.class);
        awaitRequest(RESERVE_INFO);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ACache.get(app).getAsObject("book_flag") != null;
            }
        });
        // book_flag holds the server timestamp multiplied by 1000 as a string, e.g. 1234 gives
        // "1234000".
        assertEquals(String.valueOf(held[0].getData().getR1_Timestamp() * 1000), ACache.get(app).getAsObject("book_flag"));
        // isBook reads the booking from the cache; the second argument is passed empty here.
        assertTrue(CamelBikeFragment.isBook(ACache.get(app), ""));
        awaitBooked(main, BIKE);
        click(main, R.id.btn_cancel_book);
        confirm();
        awaitShown(main, R.id.layout_reserving, false);
        assertFalse(CamelBikeFragment.isBook(ACache.get(app), ""));
    }

    @Test
    public void j09_placeSearchRecentresTheMapAndReloadsBikes() {
        Bundle place = new Bundle();
        place.putString("cityCode", "010");
        place.putString("district", "东城区");
        place.putString("street", "东长安街");
        // The location fix carries city code, district and street; the search screen gets district
        // plus street as "mPos" and the code as "city".
        setLocation(LAT, LNG, place);
        MainActivity_ main = home();
        click(main, R.id.iv_search);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchAcivity_.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("东城区东长安街", asked.intent.getStringExtra("mPos"));
        assertEquals("010", asked.intent.getStringExtra("city"));

        LatLng xidan = new LatLng(39.9075, 116.3740); // about 2 km west, with a bike
        // The bike is stored in WGS-84 so that, once converted, it is drawn at Xidan's GCJ-02
        // position.
        LatLng wgs = new GCJ2WGS().delta(xidan.latitude, xidan.longitude);
        server.addBike("8800000010", wgs.latitude, wgs.longitude, false);
        PoiSearch.addPoi(new PoiItem("1", new LatLonPoint(xidan.latitude, xidan.longitude), "西单", "西单北大街"));
        // The search screen is built from the very intent main asked for, so its extras are the
        // ones checked above.
        SearchAcivity_ search = Robolectric.buildActivity(SearchAcivity_.class, asked.intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search_keyword)).setText("西单");
        click(search, R.id.tv_search_go);
        ListView list = search.findViewById(R.id.lv_search_result);
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        // The search result is returned to main by hand; main then recentres and reloads after a
        // delay, which the 1 s idle covers.
        shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        awaitMarker(main, "8800000010");
        assertNear(wgs, lastNearby());
        // The start-position marker sits on the chosen place in GCJ-02, while the nearby request
        // used its WGS-84 form.
        assertNear(xidan, marker(map(main), CamelBikeFragment.START_POSITION_MARKER_FLAG).getPosition());
    }

    @Test
    public void j10_serviceMenuShortcutsAndDepositBannerOpenTheirScreens() {
        // Status 1 is the user status with no deposit, which shows the deposit banner.
        server.setUserStatus(PHONE, 1); // no deposit yet: the banner shows
        signIn(PHONE);
        MainActivity_ main = start(MainActivity_.class);
        awaitShown(main, R.id.layout_no_deposit, true);
        int[] items = {R.id.layout_illegally_park, R.id.layout_trouble, R.id.layout_unlocking, R.id.layout_more};
        Class<?>[] screens = {IllegallyParkActivity_.class, BugSubmitActivity_.class, UnlockingActivity_.class, UserServiceActivity_.class};
        for (int i = 0; i < items.length; i++) {
            // The menu is opened again each round because a chosen item closes it.
            click(main, R.id.iv_service);
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            menu.findViewById(items[i]).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = nextStarted(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertFalse(menu.isShowing());
            // Only the first two items, the two report screens, get the position extras.
            if (i < 2) assertEquals(LAT, next.getDoubleExtra("latitude", 0), 1e-6); // reports carry my position
        }
        int[] shortcuts = {R.id.iv_my, R.id.iv_gift, R.id.layout_no_deposit};
        screens = new Class<?>[]{MyCenterActivity_.class, MyWalletActivity_.class, MemberShipIdentify_.class};
        for (int i = 0; i < shortcuts.length; i++) {
            click(main, shortcuts[i]);
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void j11_myCamelShowsAccuracyCircleAndRefreshesAdoptList() {
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        MainActivity_ main = start(MainActivity_.class);
        // Bottom padding of the map tab's view before switching tabs, compared once the tab is
        // shown again.
        int padding = tab(main, "camelbike").getView().getPaddingBottom();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        ShadowLooper.idleMainLooper();
        final View camel = tab(main, "mycamel").getView();
        final AMap map = ((MapView) camel.findViewById(R.id.map)).getMap();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !map.getCircles().isEmpty();
            }
        });
        assertNear(new LatLng(LAT, LNG), map.getCircles().get(0).getCenter());
        // The circle's radius is the location fix's accuracy in metres, 10 here.
        assertEquals(10, map.getCircles().get(0).getRadius(), 1e-9); // the fix's accuracy, in metres
        assertNear(new LatLng(LAT, LNG), marker(map, "mylocation").getPosition());

        final View refresh = camel.findViewById(R.id.iv_refresh);
        // Two rounds prove the refresh animation is cleared when the list answers, so a second tap
        // starts a new refresh.
        for (int n = 1; n <= 2; n++) { // a refresh ends when the list answers, so it can run again
            int before = server.requests(ADOPT).size();
            refresh.performClick();
            assertNotNull(refresh.getAnimation());
            // 1.5 s of looper time lets a delayed refresh request go out.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            awaitRequests(ADOPT, before + 1);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return refresh.getAnimation() == null;
                }
            });
        }
        // back on the map tab, its kept view has the status bar's padding once
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(padding, tab(main, "camelbike").getView().getPaddingBottom());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in a verified user, opens the main screen and waits for the bikes around the device. */
    private MainActivity_ home() {
        // Status 3 lets the user reserve and unlock; signing in must come before the screen
        // starts.
        server.setUserStatus(PHONE, 3);
        signIn(PHONE);
        final MainActivity_ main = start(MainActivity_.class);
        // the first answer (for the map's initial centre) draws the 2 × 1000 m range circle
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The 2000 m circle comes from the first nearby answer, so the map has loaded once
                // before the test goes on.
                for (Circle c : map(main).getCircles()) if (c.getRadius() == 2000) return true;
                return false;
            }
        });
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the fragment recentres on the device after 2 s
        awaitMarker(main, BIKE);
        return main;
    }

    private <T extends android.app.Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        // Kept so closeScreens destroys it; screens started here must not be destroyed elsewhere
        // without being taken off this list.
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
        // TextUtils.equals treats two nulls as equal, so a null title finds the untitled fence
        // marker; returns the first match or null.
        for (Marker m : map.getMapScreenMarkers()) if (TextUtils.equals(title, m.getTitle())) return m;
        return null;
    }

    private static void awaitMarker(final MainActivity_ main, final String title) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return marker(map(main), title) != null;
            }
        });
    }

    private void tapBike(MainActivity_ main, Marker bike) {
        assertTrue(map(main).tapMarker(bike));
        // tapMarker must report the tap as handled, and the reserve card must become visible.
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
        // The request made by this reserve is the one at index before, and it must name the tapped
        // bike.
        assertEquals(bike, server.requests(RESERVE).get(before).params.getString("p2_BikeNo"));
        awaitShown(main, R.id.layout_reserving, true);
        assertTrue(text(main, R.id.reserving_bike_no).contains(bike));
    }

    /** Waits for the countdown card naming the bike, its countdown running and the route to it drawn. */
    private static void awaitBooked(MainActivity_ main, String bike) {
        awaitShown(main, R.id.layout_reserving, true);
        assertTrue(text(main, R.id.reserving_bike_no).contains(bike));
        assertTrue(((CountdownView) main.findViewById(R.id.tv_countDown)).getRemainTime() > 0);
        // "终点" is the route's end marker, drawn once the route to the booked bike is ready.
        awaitMarker(main, "终点");
    }

    private static void move(AMap map, double lat, double lng) {
        // Zoom 15 is kept fixed, so only the camera's centre changes between moves.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        ShadowLooper.idleMainLooper();
    }

    private LatLng lastNearby() {
        List<BackendServer.Request> r = server.requests(NEARBY);
        // Reads the newest nearby request; a test must have made one before calling this.
        JSONObject p = r.get(r.size() - 1).params;
        return new LatLng(p.getDoubleValue("p2_Latitude"), p.getDoubleValue("p3_Longitude"));
    }

    private void awaitRequests(final String path, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least count, so a later extra request does not make the wait time out.
                return server.requests(path).size() >= count;
            }
        });
    }

    private static void awaitShown(final MainActivity_ main, final int id, final boolean shown) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both INVISIBLE and GONE count as not shown.
                return (main.findViewById(id).getVisibility() == View.VISIBLE) == shown;
            }
        });
    }

    /** The confirm button of the dialog shown last (MyCustomDialog). */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // Clicking confirm then idling the looper lets the dialog's action run before the caller
        // goes on.
        d.findViewById(R.id.btn_confirmd).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(MainActivity_ main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // 2e-6 degrees is about 0.2 m of latitude, tight enough to tell converted from raw
        // coordinates.
        assertEquals(expected.latitude, actual.latitude, 2e-6);
        assertEquals(expected.longitude, actual.longitude, 2e-6);
    }
}
