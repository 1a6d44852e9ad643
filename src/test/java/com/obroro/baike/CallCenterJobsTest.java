package com.obroro.baike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.baike.controller.callcenter.AllQuestionActivity_;
import com.obroro.baike.controller.callcenter.BugSubmitActivity_;
import com.obroro.baike.controller.callcenter.IllegallyParkActivity_;
import com.obroro.baike.controller.callcenter.UnlockingActivity_;
import com.obroro.baike.controller.callcenter.UserServiceActivity_;
import com.obroro.baike.controller.my.AboutCamelActivity_;
import com.obroro.baike.controller.my.HandbookActivity_;
import com.obroro.baike.controller.my.InstructionActivity_;
import com.obroro.baike.controller.my.SetBankActivity_;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LockModel;
import com.obroro.baike.util.Refer;
import com.obroro.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.BackendServer;

/** Call centre and static screens: J38–J42. */
public class CallCenterJobsTest extends JobTest {

    /**
     * Bike number used across the tests; it is also what the report screens must pull out of QR's
     * deviceid parameter.
     */
    private static final String BIKE = "8800000001";
    /** A bike's QR code: the number is its deviceid parameter. */
    private static final String QR = "http://app.example/download.html?id=1&deviceid=" + BIKE;

    /**
     * Each static screen must build its list or title from app resources without a network call;
     * the handbook check also follows the intent it starts into the next screen.
     */
    @Test
    public void j38_staticScreensOpenWithTheirResources() {
        InstructionActivity_ guide = open(InstructionActivity_.class);
        RecyclerView rows = guide.findViewById(R.id.rv_explain);
        String[] titles = guide.getResources().getStringArray(R.array.explain_title);
        // The explain list has exactly one row per entry of R.array.explain_title, and its first
        // row shows the first title.
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) rows.getChildAt(0).findViewById(R.id.explain_title)).getText().toString());
        assertEquals("关于我们", text(open(AboutCamelActivity_.class), R.id.tv_title));

        HandbookActivity_ book = open(HandbookActivity_.class);
        click(book, R.id.layout_allquestion);
        // The handbook's "all questions" row must start AllQuestionActivity_; that exact intent is
        // then used to open the screen.
        AllQuestionActivity_ all = open(AllQuestionActivity_.class, startedIs(book, AllQuestionActivity_.class));
        click(all, R.id.layout_car_fare);
        assertEquals("车费与押金", ShadowToast.getTextOfLatestToast());

        SetBankActivity_ bank = open(SetBankActivity_.class);
        assertEquals("收款账户", text(bank, R.id.tv_title));
        assertNotNull(bank.findViewById(R.id.set_bank_bank_no));
    }

    /**
     * Needs a finished ride on BIKE first, so the last-ride card has data to show.
     */
    @Test
    public void j39_userServiceShowsLastRideHelpPagesAndPhone() {
        signIn(PHONE);
        ride();
        UserServiceActivity_ service = open(UserServiceActivity_.class);
        // The card fills in asynchronously from the server, so this waits for the bike number
        // rather than reading it straight away.
        awaitText(service, R.id.tv_bikeno, BIKE);
        assertEquals(View.VISIBLE, service.findViewById(R.id.layout_last_ride).getVisibility());
        // Only the date part of the start time is checked, because the ride was made moments ago
        // in this test.
        assertTrue(text(service, R.id.tv_starttime).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        click(service, R.id.tv_need_help);
        // The help link hands the last ride's bike number on to the fault report screen.
        assertEquals(BIKE, startedIs(service, BugSubmitActivity_.class).getStringExtra("bike_number"));
        click(service, R.id.layout_riding);
        Intent help = startedIs(service, UserGuideActivity_.class);
        // The help page URL ends in a query-like suffix that names the file; only the suffix is
        // checked, so the host part can change freely.
        assertTrue(help.getStringExtra("url").endsWith("/home/Notice/index.html&file=riding_problem"));
        assertEquals("骑行问题", help.getStringExtra("title"));

        // The phone row asks for confirmation first; only the dialog's confirm button fires the
        // ACTION_DIAL intent.
        click(service, R.id.layout_phone);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirmd).performClick();
        Intent dial = nextStarted(service);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + service.getString(R.string.service_phone), dial.getDataString());
    }

    /**
     * Report screens are opened with the position intent that the map's service menu uses, so
     * p7_Lat below can be traced back to LAT.
     */
    @Test
    public void j40_faultReportScansNumberUploadsPhotoAndSubmits() throws Exception {
        signIn(PHONE);
        BugSubmitActivity_ report = open(BugSubmitActivity_.class, atMyPosition(BugSubmitActivity_.class));
        RecyclerView faults = faultRows(report);
        scan(report, QR);
        assertEquals(BIKE, text(report, R.id.tv_bikeno));
        // Rows at adapter positions 1 and 4 are selected; the form then carries "2,5", so each
        // chosen fault is sent as its position plus one, joined by commas.
        tap(faults, 1);
        tap(faults, 4);
        attachPhoto(report);

        ((EditText) report.findViewById(R.id.et_note)).setText("刹车失灵");
        click(report, R.id.btn_commit);
        // The screen finishes only after the server answers, so the test waits for the request and
        // then for isFinishing.
        awaitRequest("/home/User/faultRepair.html");
        await(finished(report));
        BackendServer.Request sent = server.requests("/home/User/faultRepair.html").get(0);
        assertEquals(BIKE, sent.params.getString("p2_Basenum"));
        assertEquals("2,5", sent.params.getString("p3_Repair"));
        assertTrue(sent.params.getString("p4_ImgUrl").startsWith("http://app.example/Uploads/repair/"));
        assertEquals("刹车失灵", sent.params.getString("p5_Notes"));
        // p6_Type "1" marks a fault report; the illegal-parking screen posts to the same path with
        // "2".
        assertEquals("1", sent.params.getString("p6_Type"));
        assertEquals(String.valueOf(LAT), sent.params.getString("p7_Lat"));
    }

    @Test
    public void j40_faultReportRefusesWithoutNumberOrFault() {
        signIn(PHONE);
        BugSubmitActivity_ report = open(BugSubmitActivity_.class, atMyPosition(BugSubmitActivity_.class));
        RecyclerView faults = faultRows(report);
        // Checks run in order: the bike number first, then the fault choice.
        click(report, R.id.btn_commit);
        assertEquals("请获取单车编号", ShadowToast.getTextOfLatestToast());
        scan(report, QR);
        // Tapping row 0 twice selects it and then clears it, so a number is present but no fault
        // is chosen.
        tap(faults, 0);
        tap(faults, 0);
        click(report, R.id.btn_commit);
        assertEquals("请选择故障原因", ShadowToast.getTextOfLatestToast());
        // Neither refused submit may reach the server.
        assertTrue(server.requests("/home/User/faultRepair.html").isEmpty());
    }

    @Test
    public void j41_illegalParkingReportTakesTypedNumberAndPhoto() throws Exception {
        signIn(PHONE);
        IllegallyParkActivity_ report = open(IllegallyParkActivity_.class, atMyPosition(IllegallyParkActivity_.class));
        // Submitting before a number is set is refused with the same toast as the fault report.
        click(report, R.id.btn_commit_park);
        assertEquals("请获取单车编号", ShadowToast.getTextOfLatestToast());

        click(report, R.id.layout_bike_no);
        // The scanner answers with its resultNumberInput code and no data, which makes the report
        // screen open the manual number keypad.
        shadowOf(report).receiveResult(startedIs(report, MipcaCaptureActivity.class), MipcaCaptureActivity.resultNumberInput, null);
        Intent input = startedIs(report, InputNoActivity_.class);
        InputNoActivity_ typing = open(InputNoActivity_.class, input);
        ((GridPasswordView) typing.findViewById(R.id.pwd_view)).setPassword("8800000002");
        click(typing, R.id.btn_sure);
        // The keypad's result is passed back by hand, as the framework does not route results
        // between activities here.
        shadowOf(report).receiveResult(input, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
        // The typed number replaces a scanned one, so this screen works without a QR code.
        assertEquals("8800000002", text(report, R.id.tv_bikeno));
        attachPhoto(report);

        click(report, R.id.btn_commit_park);
        awaitRequest("/home/User/faultRepair.html");
        await(finished(report));
        BackendServer.Request sent = server.requests("/home/User/faultRepair.html").get(0);
        assertEquals("8800000002", sent.params.getString("p2_Basenum"));
        assertEquals("2", sent.params.getString("p6_Type"));
        assertTrue(sent.params.getString("p4_ImgUrl").startsWith("http://app.example/Uploads/repair/"));
        assertEquals(String.valueOf(LNG), sent.params.getString("p8_Lng"));
    }

    /**
     * Runs without signing in: the unlock-help screen only needs a scanned number and local text.
     */
    @Test
    public void j42_unlockHelpShowsScannedNumberAndCountsNote() {
        UnlockingActivity_ help = open(UnlockingActivity_.class);
        scan(help, QR);
        assertEquals(BIKE, text(help, R.id.tv_bikeno));
        ((EditText) help.findViewById(R.id.et_note)).setText("扫码后没有开锁");
        // The note has 7 characters, so the counter reads "(7/140)": the length typed over a
        // 140-character limit.
        assertEquals("(7/140)", text(help, R.id.tv_text_count));
    }

    // ------------------------------------------------------------------ helpers

    private static String text(Activity a, int id) {
        // Every id passed here must be a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the first photo slot, answers the image selector with a picked JPEG and waits for the upload. */
    private void attachPhoto(Activity screen) throws Exception {
        // Without the storage grant the photo slot would not start the image selector.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap((RecyclerView) screen.findViewById(R.id.rv_img), 0);
        Intent picker = startedIs(screen, MultiImageSelectorActivity.class);
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, picked));
        // The upload is done once its "上传成功" toast appears; until then the form has no image URL.
        awaitToast("上传成功");
    }

    /** The fault categories, once the server's list is shown. */
    private static RecyclerView faultRows(Activity report) {
        // Returns only once the list holds 8 rows, the number of categories the server sends; rows
        // tapped earlier than that would not exist.
        final RecyclerView rows = report.findViewById(R.id.rv_check);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getChildCount() == 8;
            }
        });
        return rows;
    }

    /**
     * Takes the next started intent off the screen's queue, so each call uses up one intent; calls
     * must follow the order in which the screen started activities.
     */
    private static Intent startedIs(Activity from, Class<?> cls) {
        Intent i = nextStarted(from);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The intent CamelBikeFragment's service menu opens a report screen with. */
    private Intent atMyPosition(Class<?> cls) {
        // LAT and LNG are sent as doubles under "latitude" and "longitude"; the report forms
        // return them as p7_Lat and p8_Lng.
        return new Intent(app, cls).putExtra("latitude", LAT).putExtra("longitude", LNG);
    }

    /** Taps the bike-number row and answers the scanner the screen starts with the code's text. */
    private static void scan(Activity screen, String text) {
        click(screen, R.id.layout_bike_no);
        Intent scanner = startedIs(screen, MipcaCaptureActivity.class);
        // The scanner's answer carries the whole scanned text under "bikeNo"; the screen itself
        // must pull out the number, e.g. QR gives BIKE.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("bikeNo", text));
        // Lets the screen's posted updates run so the number shows before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap (down and up) on the row at the adapter position. */
    private static void tap(RecyclerView list, int position) {
        // findViewByPosition returns null for rows that are not laid out, which the assertion
        // reports by position.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        // Touches the row's centre in RecyclerView coordinates, e.g. a row from left 0, width 480,
        // top 100, height 60 is touched at (240, 130).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down; together they make one tap, which the list
        // turns into its item-click handling.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper so the tap's click handlers have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picked photo: a small JPEG in the app's cache directory. */
    private String photo() throws Exception {
        File f = new File(app.getCacheDir(), "fault.jpg");
        // A small solid bitmap is enough: the report only needs a readable JPEG at a real path.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(f);
        // JPEG at quality 90; the stream is closed before the path is handed on, so the file is
        // complete when the screen reads it.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f.getPath();
    }

    /** A ride on the bike that has ended: unlocked through the app's ApiHelper, then the lock closes. */
    private void ride() {
        // Status 3 is the user status these tests give a user who may unlock; the unlock call
        // below needs it.
        server.setUserStatus(PHONE, 3);
        // A one-element array lets the anonymous callback hand the model back to this method's
        // wait.
        final LockModel[] opened = new LockModel[1];
        new ApiHelper(app).unlocking(server.userId(PHONE), QR, new DefaultHttpUIDelegate(app, new Refer<android.widget.Toast>()),
                null, new ApiCallback<LockModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LockModel m) {
                        opened[0] = m;
                    }
                });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return opened[0] != null;
            }
        });
        // "10000" is the success code the unlock answer must carry before the lock is closed.
        assertEquals("10000", opened[0].code);
        // Closing the lock on the server ends the ride, so the service screen shows it as the last
        // ride.
        server.closeLock(BIKE);
    }

    private static void awaitToast(final String text) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so a later toast can hide an earlier one that
                // matched.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static Callable<Boolean> finished(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The screen calls finish after a successful submit; isFinishing turns true from
                // then on.
                return a.isFinishing();
            }
        };
    }
}
