/*
 * Shows the summary screen after a ride ends and runs the post-ride red-packet flow. Once the
 * views are ready and the user is logged in, a close-account request fills in cost, time and
 * balance. When a gift is offered, the request also stores a position, a radius and place types,
 * then schedules a delayed message. The handler turns that message into a nearby POI search, and
 * any hit reveals the red-packet overlay and caches a riding status of "2". Opening the overlay
 * claims the gift and shows its amount, and leaving by the back button or back key clears that
 * cache and returns RIDE_FINISH.
 */
package com.obroro.baike.controller.lock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.main.MainActivity;
import com.obroro.baike.controller.map.ShareDialog;
import com.obroro.baike.controller.my.RouteDetailActivity;
import com.obroro.baike.creditCard.CreditCardActivity_;
import com.obroro.baike.creditCard.util.CreditSkipText;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.CloseAccountModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MyInvitationModel;
import com.obroro.baike.model.RouteDetailModel;
import com.obroro.baike.share.ShareHelper;
import com.obroro.baike.share.ShareListener;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements
		PoiSearch.OnPoiSearchListener {
	/**
	 * Red-packet overlay, looked up by id in initUI, so it is null until then.
	 */
	private RelativeLayout layoutRedPacakge = null;

	private String logPath = "    RideFinishActivity  ";
	/**
	 * Delegate for the close-account request, kept so that a newer request or onDestroy can hide
	 * its dialog.
	 */
	private DefaultHttpUIDelegate closingDelegate = null;

	@ViewById(R.id.tv_balance)
	TextView mTvBalance;
	@ViewById(R.id.tv_ride_time)
	TextView mTvTime;
	@ViewById(R.id.tv_ride_cost)
	TextView mTvCost;

	@ViewById(R.id.tv_coupon_used)
	TextView mTvCoupanUsed;

	@ViewById(R.id.layout_page)
	LinearLayout mLayPage;
	
	@ViewById(R.id.tv_card_description)
	TextView tvCardDescription;
	
	@ViewById(R.id.tv_geofence_notice)
	View viewGeofenceNotice;

	/**
	 * Set from the close-account response; the route-detail click does nothing while it is empty.
	 */
	private String routeId;

	private HttpUIDelegate loadingDelegete = null;
	ShareDialog dialogShare = null;

	/**
	 * Message 1 is posted one second after a gift response and reads desList, latLng and range, so
	 * that response must already have set all three.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				StringBuilder sb = new StringBuilder();
				// Joins place types with "|": for example ["A","B"] becomes "A|B|", and after the
				// trailing bar is dropped it becomes "A|B". Unknown codes add empty entries.
				for (int i = 0; i < desList.size(); i++) {
					sb.append(desList.get(i));
					sb.append("|");
				}
				// An empty desList leaves the builder empty, so no search runs.
				if (sb.length() < 1)
					return;
				sb.deleteCharAt(sb.length() - 1);
				// range must be numeric text, because Integer.valueOf throws otherwise.
				doSearchQuery(sb.toString(), latLng,
						Integer.valueOf(range));
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != closingDelegate) {
			closingDelegate.hideDialog(null, getString(R.string.closing));
		}
		if (null != loadingDelegete) {
			loadingDelegete.hideDialog(null, getString(R.string.loading));
		}
		if (dialogShare != null) {
			dialogShare.dismiss();
		}
		hideRedPackageAmount();
		// Drops any pending search message so it cannot fire after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@AfterViews
	void initUI() {
		CreditSkipText text = new CreditSkipText();
		text.make(getResources());
		tvCardDescription.setText(text);
		CamelBikeFragment.flag = 1;
		StatusUtil.setStatus(this, "#FFFFFF", true);

		TextView mTitle = (TextView) findViewById(R.id.tv_red_package);
		mTitle.setText(getString(R.string.ride_pacakge));

		layoutRedPacakge = (RelativeLayout) findViewById(R.id.layout_gift);

		mTvCoupanUsed.setVisibility(View.GONE);
		initSize();

		// A logged-in user loads ride data through showLogin; otherwise only the logged-out state
		// is shown.
		if (checkLogin()) {
			showLogin(null);
		} else {
			showLogOut();
		}
	}

	private void initSize() {
		WindowInfo mInfo = new WindowInfo(this);
		int mWidth = mInfo.getWidth();
		// The route strip's height is 12% of the window width, truncated, so a width of 1080
		// pixels gives 129.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth,
				(int) (mWidth * 0.12));
		findViewById(R.id.layout_route).setLayoutParams(params);
	}

	@Override
	protected void showLogin(LoginModel.Data info) {
		super.showLogin(info);
		// Both requests start on every login callback: the ride summary first, then the invitation
		// code used by sharing.
		getRideFinishInfo();
		getInvitation();
	}

	/**
	 * 获取骑行结束的信息
	 */
	private void getRideFinishInfo() {
		// Clears hits from any earlier run so new POI results are not mixed with old ones.
		poiList.clear();
		// Hides the previous request's dialog before its delegate is replaced.
		if (closingDelegate != null)
			closingDelegate.hideDialog(null, getString(R.string.closing));
		closingDelegate = new DefaultHttpUIDelegate(this, toast);
		apiHelper.closeAccount(userId, closingDelegate,
				getString(R.string.closing),
				new ApiCallback<CloseAccountModel>() {
					@Override
					protected void onApiCallback(HttpResponse resp,
							CloseAccountModel model) {
						super.onApiCallback(resp, model);
						// A failed call or missing body leaves the page hidden without any
						// message; only a non-OK code shows a toast.
						if (!resp.isSuccessful()) {
							return;
						}
						if (model == null) {
							return;
						}
						if (model.code.equals(Config.API_CODE_OK)) {
							String rideTime = model.getData().getR2_RideTime();
							String amount = model.getData().getR1_Amount();
							String balance = model.getData().getR5_Balance();
							String tickInfo = model.getData().getTickInfo();
							routeId = model.getData().getR3_RouteId();
							if (amount != null) {
								mTvCost.setText(amount);
							}
							// Time and balance get minute and yuan unit suffixes.
							mTvTime.setText(rideTime + "分");
							mTvBalance.setText(balance + "元");
							// The coupon line stays hidden unless the response carries ticket
							// info.
							if (tickInfo != null) {
								mTvCoupanUsed.setVisibility(View.VISIBLE);
							}

							gift = model.getData().getR4_Gift();
							// A gift of "0" skips the search; any other value, including null,
							// starts one.
							if (!"0".equals(gift)) {
								double latitude = model.getData()
										.getR6_Position().getLatitude();
								double longitude = model.getData()
										.getR6_Position().getLongitude();
								range = model.getData().getR8_Range();
								// The server position is converted with GCJ2WGS.gps84_To_Gcj02
								// before it becomes the search centre.
								LatLng gcj = GCJ2WGS.gps84_To_Gcj02(latitude, longitude);
								latLng = new LatLonPoint(gcj.latitude, gcj.longitude);
								desList = getDestination(model.getData()
										.getR7_Destination());
								// The search is deferred by one second through the handler instead
								// of starting here.
								handler.sendMessageDelayed(
										handler.obtainMessage(1), 1000);
							}
							boolean inGeofence = model.getData().isInGeofence();
							// The notice shows only when the response reports the ride is outside
							// the geofence.
							viewGeofenceNotice.setVisibility(inGeofence ? View.GONE : View.VISIBLE);
							
							// The page becomes visible only after a successful response.
							mLayPage.setVisibility(View.VISIBLE);
						} else {
							toast(model.codeMsg);
						}
					}
				});
	}

	private void showOpenGift() {
		StatusUtil.setStatus(this, getResources().getColor(R.color.drawer_bg), true);
		/**
		 * 显示红包
		 */
		if (layoutRedPacakge.getVisibility() != View.VISIBLE) {
			layoutRedPacakge.setVisibility(View.VISIBLE);
		}
	}

	@Override
	@Click({R.id.bt_open, R.id.iv_back, R.id.hide_red_package, R.id.tv_share})
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_back:
			// Clearing riding_status and returning RIDE_FINISH matches the back-key path in
			// onKeyDown.
			mACache.remove("riding_status");
			setResult(RIDE_FINISH);
			finish();
			break;
		case R.id.hide_red_package:
			hidRedRedPackage();
			break;
		case R.id.tv_share:
			// The dialog is built once, with whatever invitation code is stored at the first tap;
			// a code that arrives later does not reach it.
			if (dialogShare == null) {
				dialogShare = ShareHelper.createDialog(new ShareListener(
						umShareListener, this, invication), this);
			}
			dialogShare.show();
			break;
		case R.id.layout_route:
			// Route details load only after the close-account response has supplied a route id.
			if (!TextUtils.isEmpty(routeId)) {
				getRouteDetail(routeId);
			}
			break;
		case R.id.bt_open:
			getGift();
			break;
		}
	}

	public void requestCard(View view) {
		goToCard();
	}

	protected void goToCard() {
		Intent intent = new Intent(this, CreditCardActivity_.class);
		startActivity(intent);
	}

	/**
	 * 隐藏红包
	 */
	private void hidRedRedPackage() {
		layoutRedPacakge.setVisibility(View.GONE);
	}

	/**
	 * 领取礼品
	 */
	private void getGift() {
		// Claims the gift. On success it clears the search hits and riding_status, hides the
		// overlay and shows the amount dialog.
		apiHelper.getGift(userId, getHttpUIDelegate(), "领取中",
				new ApiCallback<BaseDTOModel>() {
					@Override
					protected void onApiCallback(HttpResponse resp,
							BaseDTOModel model) {
						super.onApiCallback(resp, model);
						if (!resp.isSuccessful()) {
							return;
						}
						if (model.code.equals(Config.API_CODE_OK)) {
							toast("领取成功");
							poiList.clear();
							mACache.remove("riding_status");
							hidRedRedPackage();
							showRedPackageAmount();
						}
					}
				});
	}

	private GiftDialog giftDialog = null;

	/**
	 * Shows the claimed amount from gift; the dialog is kept in a field so hideRedPackageAmount
	 * and onDestroy can dismiss it.
	 */
	private void showRedPackageAmount() {
		giftDialog = new GiftDialog(RideFinishActivity.this, gift,
				new GiftDialog.OnCustomDialogListener() {
					@Override
					public void back(int type) {
						// Only type CLOSE closes the amount dialog.
						if (type == GiftDialog.CLOSE) {
							hideRedPackageAmount();
						}
					}
				});
		giftDialog.show();
	}

	private void hideRedPackageAmount() {
		// The null check makes repeated hides harmless, and the field is cleared after dismissing.
		if (giftDialog != null) {
			giftDialog.dismiss();
			giftDialog = null;
		}
	}

	private String gift = null;

	private List<String> desList;
	private LatLonPoint latLng;
	private String range;

	/**
	 * Turns the comma-separated codes from the response into place-type names: null gives an empty
	 * list, and "1,3" gives two names.
	 */
	private List<String> getDestination(String destinations) {
		List<String> des = new ArrayList<String>();
		if (destinations == null) {
			return des;
		}
		if (destinations.contains(",")) {
			String[] str = destinations.split(",");
			for (String string : str) {
				des.add(getDes(string));
			}
		} else {
			des.add(getDes(destinations));
		}
		return des;
	}

	/**
	 * Maps codes 1 to 5 to place-type names used as POI search types. Any other number gives an
	 * empty string, and non-numeric text throws NumberFormatException.
	 */
	public static String getDes(String code) {
		String des = "";
		switch (Integer.parseInt(code)) {
		case 1:
			des = "公交站";
			break;
		case 2:
			des = "地铁站";
			break;
		case 3:
			des = "学校";
			break;
		case 4:
			des = "医院";
			break;
		case 5:
			des = "银行";
			break;
		}
		return des;
	}

	private PoiSearch poiSearch;
	private PoiSearch.Query query;
	private PoiSearch.SearchBound searchBound;

	/**
	 * 开始进行poi搜索
	 */
	private void doSearchQuery(String des, LatLonPoint lpt,
			int distance) {

		String city = MainActivity.cityCode;
		// A missing city code falls back to the empty string, so the search covers the whole
		// country.
		if (city == null)
			city = "";
		query = new PoiSearch.Query("", des, city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(10);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		// Without a centre point the search is not limited by distance.
		if (lpt != null) {
			searchBound = new PoiSearch.SearchBound(lpt, distance);
			poiSearch.setBound(searchBound);
		}

		// Results arrive through onPoiSearched.
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	/**
	 * Collects POI hits across searches; it is cleared at the start of each ride-info load and
	 * after a gift claim.
	 */
	ArrayList<PoiItem> poiList = new ArrayList<PoiItem>();

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Only result code 1000 with a non-null result is handled; anything else leaves the
		// overlay and the cache unchanged.
		if (rCode == 1000) {
			if (result != null) {
				ArrayList<PoiItem> poiItems = result.getPois();
				poiList.addAll(poiItems);
				// Any hit shows the overlay and marks riding_status as "2"; no hits remove that
				// entry.
				if (poiList.size() > 0) {
					showOpenGift();
					mACache.put("riding_status", "2");
				} else {
					mACache.remove("riding_status");
				}
			}
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem item, int rCode) {
	}

	private void getRouteDetail(String routeId) {
		// Takes the user id from preferences rather than from the inherited field.
		String userId = userPreferences.userId().get();
		apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(),
				"加载中", new ApiCallback<RouteDetailModel>() {
					@Override
					protected void onApiCallback(HttpResponse resp,
							RouteDetailModel model) {
						super.onApiCallback(resp, model);
						if (!resp.isSuccessful()) {
							return;
						}
						if (model == null) {
							return;
						}
						if (model.code.equals(Config.API_CODE_OK)) {
							RouteDetailModel.Data mData = model.getData();
							if (mData != null) {
								Intent intent = new Intent(
										RideFinishActivity.this,
										RouteDetailActivity.class);
								// Passes the route data to RouteDetailActivity under the key
								// "detail".
								intent.putExtra("detail", mData);
								startActivity(intent);
							}

						} else {
							toast("获取行程详情失败");
						}
					}
				});
	}

	private UMWeb web;

	/**
	 * Each share outcome only shows a toast, and onStart does nothing.
	 */
	private UMShareListener umShareListener = new UMShareListener() {

		@Override
		public void onStart(SHARE_MEDIA share_media) {
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			toast("分享成功啦");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			toast("分享失败了");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			toast("分享取消了");
		}
	};

	/**
	 * Result code set before finishing, by both the back button and the back key.
	 */
	public static final int RIDE_FINISH = 2;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mACache.remove("riding_status");
			setResult(RIDE_FINISH);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String invication;

	private void getInvitation() {
		// Kept in a field so onDestroy can hide its loading dialog.
		loadingDelegete = getHttpUIDelegate();
		// Without a user id, a delegate or a token, no request is made and invication stays null.
		if (userId == null || loadingDelegete == null || token == null) {
			return;
		}
		apiHelper.myInvitation(userId, loadingDelegete, getString(R.string.loading),
				new ApiCallback<MyInvitationModel>() {

					@Override
					protected void onApiCallback(HttpResponse resp,
							MyInvitationModel model) {
						super.onApiCallback(resp, model);
						if (!resp.isSuccessful()) {
							return;
						}
						if (model == null) {
							return;
						}
						if (model.code.equals(Config.API_CODE_OK)) {
							// Stored for the share dialog.
							invication = model.getData().getR1_Invitation();
						}
					}
				});
	}

}
