/*
 * Polls the server for the current ride state and turns each answer into events and location
 * uploads. A start request with flags "3" begins periodic polling. On newer platforms a loop
 * thread polls every three seconds; on older ones a repeating three-second alarm re-delivers the
 * start intent. The check_once flag polls a single time. Each OK response posts the ride data
 * through EventUtil, announces a finished ride once, and uploads a converted location at ride
 * start, at ride end and on every fifth counted response.
 */
package com.obroro.baike.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.obroro.baike.Config;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.RidingModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.Refer;

public class TimerService extends Service{

	private static final String TAG = "TimerService";
	private ApiHelper apiHelper;
	private UserPreferences userPreferences;

	/**
	 * True 继续推送
	 * */
	private boolean pushthread = false;
	private String logPath = "    TimerService    ";

	private int five_meter = -1;
	private int meter100 = -1;
	private int metter10 = -1;

	/**
	 * Null until the first in-progress response, which triggers the first location upload.
	 */
	private String rideTime = null;

	private String bikeNumber = "";
	/**
	 * Set once a finished ride has been reported, so later finished responses do not repeat the
	 * events; any in-progress response resets it.
	 */
	private boolean stopCheck = false; 

	/**
	 * Flags value that asks for a single poll.
	 */
	public static final String CHECK_RIDING_ONCE = "check_once";

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("flags")) {
			// Flags "3" starts polling; on API 20 and below, each alarm-driven start does one
			// poll.
			if ("3".equals(intent.getStringExtra("flags"))) {
				/**
				 * 启动线程推送
				 */
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					getPushThread();
				} else {
					getHttp();
				}
			} else if (CHECK_RIDING_ONCE.equals(intent.getStringExtra("flags"))) {
				getHttp();
			}
		}

		return super.onStartCommand(intent, startId, 3);
	}

	/** ************************* 推送 ****************************** */

	public void getPushThread() {

		/**
		 * 推送
		 */
		pushthread = true;
		new Thread(new Runnable() {

			public void run() {

				// pushthread is cleared in onDestroy, so the loop exits after its current sleep.
				while (pushthread) {
					try {
						Thread.sleep(3000);

						getHttp();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			}
		}).start();
	}

	public void getHttp() {
		// The helpers are created lazily because getHttp can be the first thing that runs.
		if (apiHelper == null) {
			apiHelper = new ApiHelper(this);
		}
		if (userPreferences == null) {
			userPreferences = new UserPreferences(getApplicationContext());
		}
		final String userId = userPreferences.userId().get();
		Refer<Toast> toast = new Refer<Toast>();
		DefaultHttpUIDelegate closingDelegate = new DefaultHttpUIDelegate(this,
				toast);
		apiHelper.getRiding(userId, closingDelegate, "",
				new ApiCallback<RidingModel>() {
					@Override
					protected void onApiCallback(HttpResponse resp,
							RidingModel model) {
						super.onApiCallback(resp, model);
						if (!resp.isSuccessful()) {
							return;
						}
						if (model == null) {
							return;
						}
						if (model.code.equals(Config.API_CODE_OK)) {
							Log.i("even bus", "获取骑行信息   状态码" + model.code + " 骑行状态  "
									+ model.getData().getR5_Status());
							// Status 0 is treated as ride finished.
							if (model.getData().getR5_Status() == 0) {
								//骑行结束
								Log.i("timer",model.codeMsg);
								if(!stopCheck){
									upLoaeLocation(userId, model.getData().getR6_BikeNo());
									EventUtil.post(model.getData());
									EventUtil.post(CamelBikeFragment.RIDE_FINISH);
									stopCheck = true;
								}
							} else {
								stopCheck = false;
								EventUtil.post(model.getData());
								// The first in-progress response records rideTime, uploads once
								// and returns before the counter, so it is not counted.
								if (rideTime == null) {
									rideTime = model.getData().getR2_RideTime();
									upLoaeLocation(userId, model.getData().getR6_BikeNo());
									return;
								}
							}
							// The counter also advances on finished responses. With three-second
							// polling, an upload happens on every fifth counted response, about
							// every 15 seconds.
							responseCount++;
							if(responseCount %5 ==0){
								upLoaeLocation(userId, model.getData().getR6_BikeNo());
							}
						} else {
							// Any non-OK code is reported as a finished ride.
							EventUtil.post(CamelBikeFragment.RIDE_FINISH);
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		// Ends the polling thread's loop.
		pushthread = false;
		super.onDestroy();
	}

	/** ************************* 推送 ****************************** */

	/**
	 * 启动推送
	 * 
	 * @param context
	 */
	public static void getConnet(Context context) {
		Intent intent = new Intent(context, TimerService.class);
		intent.putExtra("flags", "3");
		getConnet(context, intent);

	}

	/**
	 * Above API 20 the service is started directly. Otherwise a repeating RTC_WAKEUP alarm fires
	 * the same intent every 3 seconds, starting now. Exceptions are printed and swallowed.
	 */
	public static void getConnet(Context context, Intent intent) {

		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				context.startService(intent);
				return;
			}
			PendingIntent pintent = PendingIntent.getService(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pintent == null)
				return;
			AlarmManager am = (AlarmManager) context
					.getSystemService(ALARM_SERVICE);
			if (am == null)
				return;
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
					3 * 1000, pintent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void stop(Context context) {
		// The cancel intent has no extras, but PendingIntent matching ignores extras, so it finds
		// the alarm set by getConnet with the same request code 0.
		PendingIntent pintent = PendingIntent.getService(context, 0, new Intent(
				context, TimerService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (pintent == null)
			return;
		AlarmManager am = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		if (am == null)
			return;
		am.cancel(pintent);
	}

	private int responseCount = 0;

	private void upLoaeLocation(final String userId, final String bike_number) {
		new LocationTask(getApplicationContext()).heightPrecisionLocation(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				// The fix is stored in the fields and converted with GCJ2WGS.transform before
				// sending; the send result is not inspected.
				mlatitude = location.getLatitude();
				mlongitude = location.getLongitude();
				double[] latlon = GCJ2WGS.transform(mlatitude, mlongitude);
				apiHelper.sendRidingLocation(userId, bike_number, latlon[0], latlon[1], new DefaultHttpUIDelegate(TimerService.this, new Refer<Toast>()), "",
						new ApiCallback<BaseDTOModel>() {
							@Override
							protected void onApiCallback(HttpResponse resp,
									BaseDTOModel model) {
								super.onApiCallback(resp, model);
							}
						});	
			}
		});
	}
	
	/**
	 * Last fix received in upLoaeLocation.
	 */
	double mlatitude = 0;
	double mlongitude = 0;
}
