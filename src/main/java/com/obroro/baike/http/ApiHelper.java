/*
 * Sends the app's server requests. Each public endpoint method packs its arguments into
 * HttpRequestParams under fixed keys, then hands a path, a response class and the caller's
 * ApiCallback to post or get. Those forward to Http and keep the HttpCancel handle it returns. A
 * handle goes into an untagged list, or, when attachTag was set beforehand, into a per-tag list in
 * cancelMap, where a new tagged request first cancels the older live ones under that tag unless
 * cancelTag(false) was set. Every callback is wrapped, so that when a response arrives its handle
 * is dropped from the list it was filed in. attachTag, cancelTag and once must be called before
 * the request method, because post and get read them at send time; cancelAll stops and forgets
 * every tracked handle.
 */
package com.obroro.baike.http;

import android.content.Context;
import android.text.TextUtils;

import com.obroro.baike.Config;
import com.obroro.baike.controller.interfaces.IGeofence;
import com.obroro.baike.controller.membership.deposit.DepositModel;
import com.obroro.baike.http.core.HttpCancel;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AdoptBikeModel;
import com.obroro.baike.model.AdoptListModel;
import com.obroro.baike.model.AdoptPriceModel;
import com.obroro.baike.model.AlipayModel;
import com.obroro.baike.model.BOderModel;
import com.obroro.baike.model.BankInfoModel;
import com.obroro.baike.model.BankListModel;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.BonusDetailModel;
import com.obroro.baike.model.BonusModel;
import com.obroro.baike.model.CardInfoModel;
import com.obroro.baike.model.CardListModel;
import com.obroro.baike.model.CashDetailValue;
import com.obroro.baike.model.CheckReserveModel;
import com.obroro.baike.model.CloseAccountModel;
import com.obroro.baike.model.CreateOrderModel;
import com.obroro.baike.model.CreditHistoryModel;
import com.obroro.baike.model.EarningsDetailModel;
import com.obroro.baike.model.ExpenseModel;
import com.obroro.baike.model.FaultModel;
import com.obroro.baike.model.GeofenceModel;
import com.obroro.baike.model.GetPicModel;
import com.obroro.baike.model.LastRideModel;
import com.obroro.baike.model.LockModel;
import com.obroro.baike.model.LockStatusModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MacModel;
import com.obroro.baike.model.MemberLevelModel;
import com.obroro.baike.model.MsgListModel;
import com.obroro.baike.model.MyCouponModel;
import com.obroro.baike.model.MyCreditModel;
import com.obroro.baike.model.MyEarningsModel;
import com.obroro.baike.model.MyInvitationModel;
import com.obroro.baike.model.MyRouteModel;
import com.obroro.baike.model.NearbyBikeModel;
import com.obroro.baike.model.OrderInfoModel;
import com.obroro.baike.model.PayModel;
import com.obroro.baike.model.PriceModel;
import com.obroro.baike.model.QueryBankModel;
import com.obroro.baike.model.RechargeModel;
import com.obroro.baike.model.RefundDetailModel;
import com.obroro.baike.model.ReserveModel;
import com.obroro.baike.model.RideFinishModel;
import com.obroro.baike.model.RidingModel;
import com.obroro.baike.model.RouteDetailModel;
import com.obroro.baike.model.UserImgModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.model.WalletDetailModel;
import com.obroro.baike.model.WithdrawalsModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.pref.UserPreferences_;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Implements IGeofence, so getGeofence, finishBlueOrder and closeAccount can also be reached
 * through that interface. All tracking state is per instance, so requests sent through different
 * ApiHelper objects never cancel or unlist one another.
 */
public class ApiHelper implements IGeofence {
    /**
     * Passed unchanged to every Http call, and used once in the constructor to obtain the
     * preferences instance.
     */
    Context context;
    /**
     * Tag the next request will be filed under; null means the untagged cancels list. It is read
     * twice per request: once when the callback wrapper is built, and once in attachCancel, which
     * resets it to null when once is true.
     */
    String attachTag;
    /**
     * cancelTag true (the default) makes a newly tagged request cancel every live request already
     * filed under the same tag, so only the latest survives. once true (the default) clears
     * attachTag after one request. Nothing in the class resets these flags, so a false set through
     * the builders stays in force for every later request.
     */
    boolean cancelTag = true, once = true;
    UserPreferences pref;
    private String lotPath = "ApiHelper ";
    /**
     * Keeps the context for later Http calls; no request is sent and nothing is tracked until the
     * first post or get.
     */
    public ApiHelper(Context context) {
        this.context = context;
        this.pref = UserPreferences_.getInstance_(context);
    }

    /**
     * Handles of requests sent with no tag. A handle is added only if it was non-null and not yet
     * canceled when Http returned it. It leaves when its response callback runs, or all at once in
     * clearAllcancel.
     */
    ArrayList<HttpCancel> cancels = new ArrayList<HttpCancel>();
    /**
     * Per-tag handle lists. A null tag never becomes a key here, since a TreeMap with natural
     * ordering rejects null keys; every method that takes a tag routes null to cancels instead. A
     * tag's list stays in the map, possibly empty, until clearAllcancel drops all keys.
     */
    TreeMap<String, ArrayList<HttpCancel>> cancelMap = new TreeMap<String, ArrayList<HttpCancel>>();

    /**
     * Links the handle to its wrapper and files it. Example: with attachTag "list", cancelTag true
     * and once true, a second request tagged "list" cancels the first one's handle if it is still
     * live. It is then added under "list" and leaves attachTag null, so the call after it goes
     * untagged. A null handle, or one already canceled by the time Http returned, is not filed.
     */
    private <T> void attachCancel(HttpCancel cancel, ApicancelCallbackWarpper<T> callback) {
        // Assigned before filing so the wrapper can later find this exact handle. A callback that
        // runs before this assignment sees a null handle, which matches no filed entry, so it
        // removes nothing.
        callback.cancel = cancel;
        if (attachTag == null) {
            if (cancel != null && !cancel.isCanceled()) {
                cancels.add(cancel);
            }
        } else {
            if (cancelTag) {
                ArrayList<HttpCancel> currentCancels = cancelMap.get(attachTag);
                // The earlier handles are walked through a shallow copy of the tag's list, a fixed
                // snapshot taken before any of them is canceled.
                ArrayList<HttpCancel> oldCancels = currentCancels == null ? null : (ArrayList<HttpCancel>) currentCancels.clone();
                if (oldCancels != null) {
                    for (HttpCancel oldCancel : oldCancels) {
                        if (!oldCancel.isCanceled()) {
                            oldCancel.cancel();
                        }
                    }
                    oldCancels.clear();
                }
            }
            // The new handle joins the tag's list only if it is live, and the list is created on
            // the tag's first use.
            if (cancel != null  && !cancel.isCanceled()) {
                ArrayList<HttpCancel> tagCancels = cancelMap.get(attachTag);
                if (tagCancels == null) {
                    tagCancels = new ArrayList<HttpCancel>();
                    cancelMap.put(attachTag, tagCancels);
                }
                tagCancels.add(cancel);
            }
            // With once false, every later request keeps being filed under this tag until
            // attachTag is called again.
            if (once)
                attachTag = null;
        }
    }

    /**
     * Empties the untagged list and every tag list, then removes all tags from cancelMap. With
     * cancel true each live handle is canceled first. With false the handles are only forgotten:
     * their requests are not canceled here and can no longer be reached through this helper, and
     * their wrappers later find nothing to remove.
     */
    private void clearAllcancel(boolean cancel) {
        Iterator<HttpCancel> trs = cancels.iterator();
        while (trs.hasNext()) {
            HttpCancel task = trs.next();
            if (cancel) {
                if (task != null && !task.isCanceled()) {
                    task.cancel();
                }
            }
        }
        // Cleared after the loop rather than inside it, so the iterator never runs over a list
        // that is being modified.
        cancels.clear();
        Iterator<ArrayList<HttpCancel>> values = cancelMap.values().iterator();
        while (values.hasNext()) {
            ArrayList<HttpCancel> taskList = values.next();
            Iterator<HttpCancel> tasks = taskList.iterator();
            while (tasks.hasNext()) {
                HttpCancel task = tasks.next();
                if (cancel) {
                    if (task != null && !task.isCanceled()) {
                        task.cancel();
                    }
                }
            }
            taskList.clear();
        }
        cancelMap.clear();
    }

    /**
     * Finds one handle by identity: first in the untagged list, then through the tag lists in key
     * order. It removes only the first match, canceling it first when asked. Returning right after
     * remove(i) keeps the index loop valid, since the list has just shrunk. A handle found in no
     * list is ignored.
     */
    private void clearCancel(HttpCancel task, boolean cancel) {
        int size = cancels.size();
        for (int i = 0; i < size; i++) {
            HttpCancel cn = cancels.get(i);
            if (task == cn) {
                if (cancel) {
                    if (cn != null && !cn.isCanceled()) {
                        cn.cancel();
                    }
                }
                cancels.remove(i);
                return;
            }
        }

        // Reached only when the handle was not in the untagged list.
        Iterator<ArrayList<HttpCancel>> values = cancelMap.values().iterator();
        while (values.hasNext()) {
            ArrayList<HttpCancel> taskList = values.next();
            size = taskList.size();
            for (int i = 0; i < size; i++) {
                HttpCancel listed = taskList.get(i);
                if (task == listed) {
                    if (cancel) {
                        if (listed != null && !listed.isCanceled()) {
                            listed.cancel();
                        }
                    }
                    taskList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Empties the list for one tag, where null means the untagged list, canceling live handles
     * first when cancel is true. The tag key stays in cancelMap with an empty list; an unknown tag
     * does nothing.
     */
    private void clearCancel(String tag, boolean cancel) {
        ArrayList<HttpCancel> taskList = tag == null ? cancels : cancelMap.get(tag);
        if (taskList != null) {
            Iterator<HttpCancel> trs = taskList.iterator();
            while (trs.hasNext()) {
                HttpCancel task = trs.next();
                if (cancel) {
                    if (task != null && !task.isCanceled())
                        task.cancel();
                }
            }
            taskList.clear();
        }
    }

    /**
     * Same identity search, but only in the list named by tag; the callback wrapper uses it with
     * the tag it captured at creation. If the tag's list is gone after clearAllcancel, or the
     * handle was never filed there, nothing is removed.
     */
    private void clearCancel(String tag, HttpCancel task, boolean cancel) {
        ArrayList<HttpCancel> taskList = tag == null ? cancels : cancelMap.get(tag);
        if (taskList != null) {
            int size = taskList.size();
            for (int i = 0; i < size; i++) {
                HttpCancel listed = taskList.get(i);
                if (task == listed) {
                    if (cancel) {
                        if (listed != null && !listed.isCanceled())
                            listed.cancel();
                    }
                    taskList.remove(i);
                    return;
                }
            }
        }
    }


    /**
     * Cancels every tracked live request, tagged or not, and empties all tracking. cancelTag, once
     * and any pending attachTag are left as they were.
     */
    public void cancelAll() {
        clearAllcancel(true);
    }

    /**
     * Sends only the user id, with login required. Like the other interface methods here, it takes
     * tag after delegate.
     */
    @Override
    public void getGeofence(String p1_UserId, HttpUIDelegate delegate,
                            String tag, ApiCallback<GeofenceModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/Home/User/fenceList.html", params, delegate, tag, true,
                GeofenceModel.class, callback);
    }

    /**
     * Posts to the same close-log path as finishOrder, adding position and battery. These are
     * turned into text with String.valueOf, so lat 31.5 goes out as "31.5" and battery 80 as "80".
     */
    @Override
    public void finishBlueOrder(String p1_UserId, String p2_LogId,
                                String p3_BikeNum, double lat, double lng, int battery,
                                HttpUIDelegate delegate, String tag,
                                ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_LogId", p2_LogId);
        params.put("p3_BikeNum", p3_BikeNum);
        params.put("p4_Lat", String.valueOf(lat));
        params.put("p5_Lng", String.valueOf(lng));
        params.put("p6_Bat", String.valueOf(battery));
        post("/Home/Lock/upLogByClose.html",
                params, delegate, tag, true, BaseDTOModel.class, callback);
    }

    /**
     * Posts to the fee-settlement path that rideFinish also uses, differing only in the case of
     * the first path segment. The reply is parsed as CloseAccountModel instead of RideFinishModel.
     */
    @Override
    public void closeAccount(String p1_UserId, HttpUIDelegate delegate,
                             String tag, ApiCallback<CloseAccountModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/Home/Lock/feeSettlement.html",
                params, delegate, tag, true, CloseAccountModel.class, callback);

    }

    /**
     * Unlike its neighbours, this method takes tag before delegate, so callers must pass them in
     * that order; both still land in the usual positions of the post call.
     */
    public void getDeposit(String p1_UserId, String tag, HttpUIDelegate delegate, ApiCallback<DepositModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/Home/User/deposit.html",
                params, delegate, tag, true, DepositModel.class, callback);

    }
    /**
     * Captures the current attachTag in the wrapper. This must happen before attachCancel, which
     * may reset attachTag to null; the wrapper then still knows which list to search when the
     * response arrives. A null callback is accepted, and the wrapper simply skips forwarding.
     */
    public <T> ApicancelCallbackWarpper<T> makeCancelCallbackWarpper(ApiCallback<T> callback) {
        return  new ApicancelCallbackWarpper<T>(callback, attachTag);
    }
    /**
     * Common path for POST endpoints: wrap the callback, let Http send the request with the given
     * path, params, UI delegate, tag, login flag and response class, then file the returned
     * handle. The tag argument here only reaches Http and is unrelated to attachTag.
     */
    public <T> void post(String url, HttpRequestParams params, HttpUIDelegate uiDelegate, String tag, boolean needLogin,Class<T> cls, ApiCallback<T> call){
       ApicancelCallbackWarpper<T> cancelCallbackWarpper = makeCancelCallbackWarpper(call);
       attachCancel(Http.post(context, url, params, uiDelegate, tag, needLogin, cls, cancelCallbackWarpper), cancelCallbackWarpper);

    }

    /**
     * GET counterpart of post, with the same wrap, send and file sequence.
     */
    public <T> void get(String url, HttpRequestParams params, HttpUIDelegate uiDelegate, String tag, boolean needLogin,Class<T> cls, ApiCallback<T> call) {
        ApicancelCallbackWarpper<T> cancelCallbackWarpper = makeCancelCallbackWarpper(call);
        attachCancel(Http.get(context, url, params, uiDelegate, tag, needLogin, cls, cancelCallbackWarpper), cancelCallbackWarpper);
    }
    /**
     * Same wrap, send and file sequence as post and get, passing the cache switches, cache key and
     * timeout straight through to Http.cacheApi.
     */
    private <T>  void cacheApi(boolean isApi, String url, HttpRequestParams params, HttpUIDelegate uiDelegate, String tag, boolean needLogin,
                          boolean cache, boolean getCache, String cacheTag, Class<T> cls, long cacheTimeout, ApiCallback<T> call) {
        ApicancelCallbackWarpper<T> cancelCallbackWarpper = makeCancelCallbackWarpper(call);
        attachCancel(Http.cacheApi(context, isApi, url, params, uiDelegate, tag, needLogin, cache, getCache, cacheTag, cls, cacheTimeout, cancelCallbackWarpper), cancelCallbackWarpper);
    }
    /**
     * Builder-style setter that returns this, so a chain such as
     * attachTag("list").cancelTag(false) followed by an endpoint call configures that call.
     */
    public ApiHelper attachTag(String tag) {
        this.attachTag = tag;
        return this;
    }

    /**
     * False lets a new tagged request run alongside the earlier ones under the same tag instead of
     * canceling them.
     */
    public ApiHelper cancelTag(boolean is) {
        this.cancelTag = is;
        return this;
    }

    /**
     * False keeps attachTag in force after the next request, so all following requests are filed
     * under it.
     */
    public ApiHelper once(boolean once) {
        this.once = once;
        return this;
    }

    /**
     * Sent with the login flag off, as Login is; the msg argument is what reaches Http as its tag,
     * and the phone, time and random values go out unchecked.
     */
    public void sendCode(String p1_Phone, String p2_Time, String p3_Random,
                         HttpUIDelegate delegate,
                         String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_Phone", p1_Phone);
        params.put("p2_Time", p2_Time);
        params.put("p3_Random", p3_Random);
        post("/home/login/sendCode.html", params, delegate, msg, false, BaseDTOModel.class, callback);
    }

    /**
     * p5_Source is put as an int, while the other fields are strings; the login flag is off.
     */
    public void Login(String p1_Phone, String p2_VerificationCode,
                      String p3_AppVersion, String p4_DeviceName, int p5_Source,
                      String p6_SDKVersion, HttpUIDelegate delegate,
                      String msg, ApiCallback<LoginModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_Phone", p1_Phone);
        params.put("p2_VerificationCode", p2_VerificationCode);
        params.put("p3_AppVersion", p3_AppVersion);
        params.put("p4_DeviceName", p4_DeviceName);
        params.put("p5_Source", p5_Source);
        params.put("p6_SDKVersion", p6_SDKVersion);
        post("/home/login/login.html", params, delegate, msg, false,
                LoginModel.class, callback);
    }

    /**
     * Posts the user id to the logout path with login required; no local state is changed here.
     */
    public void LogOut(String userId, HttpUIDelegate delegate, String msg,
                       ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", userId);
        post("/home/login/logout.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);

    }

    /**
     * Sends user id and status to the foregift path and parses the reply as AlipayModel.
     */
    public void payAlipay(String p1_userId, String p2_status,
                          HttpUIDelegate delegate, String msg,
                          ApiCallback<AlipayModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_userId);
        params.put("p2_Status", p2_status);
        post("/home/login/foregift.html", params, delegate,
                msg, true, AlipayModel.class, callback);
    }

    /**
     * Real name and ID card number are sent as given, without checks, and the reply is also parsed
     * as AlipayModel.
     */
    public void getIdVerify(String p1_userId, String p2_realName,
                            String p3_idCard, HttpUIDelegate delegate, String msg,
                            ApiCallback<AlipayModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_userId);
        params.put("p2_RealName", p2_realName);
        params.put("p3_IdCard", p3_idCard);
        post("/home/login/checkID.html", params, delegate, msg, true,
                AlipayModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as UserInfoModel.
     */
    public void getUserInfo(String p1_userId, HttpUIDelegate delegate,
                            String msg, ApiCallback<UserInfoModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_userId);
        post("/home/User/getUserInfo.html", params, delegate, msg, true,
                UserInfoModel.class, callback);
    }

    /**
     * Paged list; the int page index is put as is, with no lower-bound check, unlike the detail
     * lists further down.
     */
    public void getMyRoute(String p1_userId, int p2_pageIndex,
                           HttpUIDelegate delegate, String msg,
                           ApiCallback<MyRouteModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_userId);
        params.put("p2_PageIndex", p2_pageIndex);
        post("/home/User/getStroke.html", params, delegate, msg, true,
                MyRouteModel.class, callback);
    }

    /**
     * Sends the route id with the user id; the reply is parsed as RouteDetailModel.
     */
    public void getRouteDetail(String p1_userId, String p2_routeId,
                               HttpUIDelegate delegate, String msg,
                               ApiCallback<RouteDetailModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_userId);
        params.put("p2_RouteId", p2_routeId);
        post("/home/User/strokeInfo.html", params, delegate, msg, true,
                RouteDetailModel.class, callback);
    }

    /**
     * One of the few calls sent with the login flag off, although it still carries the user id.
     */
    public void getAliPay(String p1_UserId, HttpUIDelegate delegate,
                          String msg, ApiCallback<AlipayModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Alipay/test.html", params, delegate, msg, false,
                AlipayModel.class, callback);
    }

    /**
     * The p2_Url string is forwarded unchanged next to the user id; the reply is parsed as
     * LockModel.
     */
    public void unlocking(String p1_UserId, String p2_Url,
                          HttpUIDelegate delegate, String msg,
                          ApiCallback<LockModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Url", p2_Url);
        post("/home/Lock/openLock.html", params, delegate, msg, true, LockModel.class, callback);
    }

    /**
     * The device number goes out under p2_Denumber here, whereas getMac and createBluetoothOrder
     * send theirs under p2_BikeNo.
     */
    public void checkLock(String p1_UserId, String p2_Denumber,
                          HttpUIDelegate delegate, String msg,
                          ApiCallback<LockStatusModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Denumber", p2_Denumber);
        post("/home/Lock/checkLock.html", params, delegate, msg, true,
                LockStatusModel.class, callback);
    }

    /**
     * Only the user id is sent, and the reply is the generic BaseDTOModel.
     */
    public void refund(String p1_UserId, HttpUIDelegate delegate, String msg,
                       ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/refund.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as RidingModel.
     */
    public void getRiding(String p1_UserId, HttpUIDelegate delegate,
                          String msg, ApiCallback<RidingModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Lock/ridingInfo.html", params, delegate, msg, true,
                RidingModel.class, callback);
    }

    /**
     * Unlike the numbered keys used elsewhere, coordinates go out under plain lng and lat keys,
     * and as doubles rather than pre-formatted strings.
     */
    public void sendRidingLocation(String p1_UserId, String p2_BikeNo,
                                   double lat, double lng, HttpUIDelegate delegate,
                                   String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BikeNo", p2_BikeNo);
        params.put("lng", lng);
        params.put("lat", lat);
        post("/home/Lock/geoLocation.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Latitude and longitude are put as doubles under numbered keys.
     */
    public void getNearby(String p1_UserId, double p2_Latitude,
                          double p3_Longitude, HttpUIDelegate delegate, String msg,
                          ApiCallback<NearbyBikeModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Latitude", p2_Latitude);
        params.put("p3_Longitude", p3_Longitude);
        post("/home/Lock/nearbyBike.html", params, delegate, msg, true,
                NearbyBikeModel.class, callback);
    }

    /**
     * The upload value is put as a plain string field like any other parameter.
     */
    public void updateImg(String p1_UserId, String p2_UploadFile,
                          HttpUIDelegate delegate, String msg,
                          ApiCallback<UserImgModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_UploadFile", p2_UploadFile);
        post("/home/User/updateUserImg.html", params, delegate, msg, true,
                UserImgModel.class, callback);
    }

    /**
     * Same fee-settlement endpoint as closeAccount, but the reply is parsed as RideFinishModel.
     */
    public void rideFinish(String p1_UserId, HttpUIDelegate delegate,
                           String msg, ApiCallback<RideFinishModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Lock/feeSettlement.html", params, delegate, msg, true,
                RideFinishModel.class, callback);
    }

    /**
     * Chosen by the compiler when the fifth argument is a String; it sends p5_AdoptId and no card
     * key.
     */
    public void createOrder(String p1_UserId, String p2_Money, int p3_MoneyType,
                            String p4_MoneyWay, String p5_AdoptId, HttpUIDelegate delegate,
                            String msg, ApiCallback<CreateOrderModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Money", p2_Money);
        params.put("p3_MoneyType", p3_MoneyType);
        params.put("p4_MoneyWay", p4_MoneyWay);
        params.put("p5_AdoptId", p5_AdoptId);
        post("/home/Order/addOrder.html", params, delegate, msg, true,
                CreateOrderModel.class, callback);
    }

    /**
     * Chosen when the fifth argument is an int. The card id becomes text, so 7 is sent as
     * p7_CardId "7", and no adopt key is sent. Both overloads post to the same order path.
     */
    public void createOrder(String p1_UserId, String p2_Money, int p3_MoneyType,
                            String p4_MoneyWay, int p7_CardId, HttpUIDelegate delegate,
                            String msg, ApiCallback<CreateOrderModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Money", p2_Money);
        params.put("p3_MoneyType", p3_MoneyType);
        params.put("p4_MoneyWay", p4_MoneyWay);
        params.put("p7_CardId", String.valueOf(p7_CardId));
        post("/home/Order/addOrder.html", params, delegate, msg, true,
                CreateOrderModel.class, callback);
    }

    /**
     * Only the user id is sent to the gift path; the reply is BaseDTOModel.
     */
    public void getGift(String p1_UserId, HttpUIDelegate delegate, String msg,
                        ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Lock/getGift.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Sends the order number with the user id; the reply is parsed as OrderInfoModel.
     */
    public void checkOrder(String p1_UserId, String p2_OrderNo,
                           HttpUIDelegate delegate, String msg,
                           ApiCallback<OrderInfoModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_OrderNo", p2_OrderNo);
        post("/home/Order/checkOrder.html", params, delegate, msg, true,
                OrderInfoModel.class, callback);
    }

    /**
     * The new nickname is sent unchecked; an empty or null value is passed on as is.
     */
    public void changeNickname(String p1_UserId, String p2_Nickname,
                               HttpUIDelegate delegate, String msg,
                               ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Nickname", p2_Nickname);
        post("/home/User/updateNickname.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as UserStatusModel.
     */
    public void getUserStatus(String p1_UserId, HttpUIDelegate delegate,
                              String msg, ApiCallback<UserStatusModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/getUserStatus.html", params, delegate, msg, true,
                UserStatusModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is the generic BaseDTOModel.
     */
    public void cancelRefund(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/cancelRefund.html", params, delegate, msg,
                true, BaseDTOModel.class, callback);

    }

    /**
     * Paged like getMyRoute, with no check on the page index.
     */
    public void walletDetail(String p1_UserId, int p2_PageIndex,
                             HttpUIDelegate delegate, String msg,
                             ApiCallback<WalletDetailModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post("/home/User/walletDetails.html", params, delegate, msg, true,
                WalletDetailModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as FaultModel.
     */
    public void getFaultList(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<FaultModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/getFaultRepairCate.html", params, delegate,
                msg, true, FaultModel.class, callback);
    }

    /**
     * Same parameters and reply type as updateImg, sent to the repair-image path instead.
     */
    public void updateRepairImg(String p1_UserId, String p2_UploadFile,
                                HttpUIDelegate delegate, String msg,
                                ApiCallback<UserImgModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_UploadFile", p2_UploadFile);
        post("/home/User/updateRepairImg.html", params, delegate, msg,
                true, UserImgModel.class, callback);
    }

    /**
     * Nine string fields, coordinates included, each put under its numbered key without checks.
     */
    public void faultRepair(String p1_UserId, String p2_Basenum,
                            String p3_Repair, String p4_ImgUrl, String p5_Notes,
                            String p6_Type, String p7_Lat, String p8_Lng,
                            String p9_UseType, HttpUIDelegate delegate,
                            String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Basenum", p2_Basenum);
        params.put("p3_Repair", p3_Repair);
        params.put("p4_ImgUrl", p4_ImgUrl);
        params.put("p5_Notes", p5_Notes);
        params.put("p6_Type", p6_Type);
        params.put("p7_Lat", p7_Lat);
        params.put("p8_Lng", p8_Lng);
        params.put("p9_UseType", p9_UseType);
        post("/home/User/faultRepair.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as AdoptPriceModel.
     */
    public void getAdoptionPrice(String p1_UserId, HttpUIDelegate delegate,
                                 String msg, ApiCallback<AdoptPriceModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Adopt/getAdoptionPrice.html", params, delegate,
                msg, true, AdoptPriceModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as AdoptListModel.
     */
    public void getAdoptList(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<AdoptListModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Adopt/adoptBikeList.html", params, delegate,
                msg, true, AdoptListModel.class, callback);
    }

    /**
     * Count and city id arrive as strings and are sent exactly as passed.
     */
    public void adoptBike(String p1_UserId, String p2_CateId, String p3_BikeNo,
                          String p4_Count, String p5_CityId, HttpUIDelegate delegate,
                          String msg, ApiCallback<AdoptBikeModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_CateId", p2_CateId);
        params.put("p3_BikeNo", p3_BikeNo);
        params.put("p4_Count", p4_Count);
        params.put("p5_CityId", p5_CityId);
        post("/home/Adopt/adoptBike.html", params, delegate, msg, true,
                AdoptBikeModel.class, callback);
    }

    /**
     * Sends the bike number with the user id; the reply is parsed as ReserveModel.
     */
    public void reserveBike(String p1_UserId, String p2_BikeNo,
                            HttpUIDelegate delegate, String msg,
                            ApiCallback<ReserveModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BikeNo", p2_BikeNo);
        post("/home/Reservebike/reserveBike.html", params, delegate, msg,
                true, ReserveModel.class, callback);
    }

    // 检查是否已经预定
    public void checkReserve(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<CheckReserveModel> callback) {
        // Only the user id is sent; the reply is parsed as CheckReserveModel.
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Reservebike/getReserveInfo.html", params,
                delegate, msg, true, CheckReserveModel.class, callback);
    }

    // 取消预定
    public void cancelBook(String p1_UserId, HttpUIDelegate delegate,
                           String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Reservebike/cancelReserve.html", params, delegate,
                msg, true, BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as MsgListModel.
     */
    public void getMsg(String p1_UserId, HttpUIDelegate delegate, String msg,
                       ApiCallback<MsgListModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/News/getNewsList.html", params, delegate, msg, true,
                MsgListModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as LastRideModel.
     */
    public void getLastRide(String p1_UserId, HttpUIDelegate delegate,
                            String msg, ApiCallback<LastRideModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/getLastStroke.html", params, delegate, msg, true,
                LastRideModel.class, callback);
    }

    /**
     * Sends the card number with the user id and parses the reply as QueryBankModel.
     */
    public void queryBank(String p1_UserId, String p2_CardNo,
                          HttpUIDelegate delegate, String msg,
                          ApiCallback<QueryBankModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_CardNo", p2_CardNo);
        post("/home/Profit/getBankType.html", params, delegate, msg, true,
                QueryBankModel.class, callback);
    }

    /**
     * Phone, name and card number are sent unchecked with the user id.
     */
    public void bindBankCard(String p1_UserId, String p2_Phone,
                             String p3_Name, String p4_CardNo, HttpUIDelegate delegate,
                             String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Phone", p2_Phone);
        params.put("p3_Name", p3_Name);
        params.put("p4_CardNo", p4_CardNo);
        post("/home/Profit/addUserBankCard.html",
                params, delegate, msg, true, BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as BankListModel.
     */
    public void getBankCardList(String p1_UserId, HttpUIDelegate delegate,
                                String msg, ApiCallback<BankListModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Profit/getUserBankList.html", params,
                delegate, msg, true, BankListModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as WithdrawalsModel.
     */
    public void getWithdrawals(String p1_UserId, HttpUIDelegate delegate,
                               String msg, ApiCallback<WithdrawalsModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Profit/getWithdrawals.html", params,
                delegate, msg, true, WithdrawalsModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is the generic BaseDTOModel.
     */
    public void cancelWithdrawals(String p1_UserId, HttpUIDelegate delegate,
                                  String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Profit/cancelWithdrawals.html", params,
                delegate, msg, true, BaseDTOModel.class, callback);
    }

    /**
     * Card id and amount are strings, sent exactly as passed, with no formatting or range check.
     */
    public void withdrawals(String p1_UserId, String p2_CardId,
                            String p3_Money, HttpUIDelegate delegate, String msg,
                            ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_CardId", p2_CardId);
        params.put("p3_Money", p3_Money);
        post("/home/Profit/withdrawals.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * The amount is a string sent as given to the prepaid-balance path.
     */
    public void recharge(String p1_UserId, String p2_Money,
                         HttpUIDelegate delegate, String msg,
                         ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Money", p2_Money);
        post("/home/Profit/prepaidBalance.html", params, delegate, msg,
                true, BaseDTOModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as MyEarningsModel.
     */
    public void myearnings(String p1_UserId, HttpUIDelegate delegate,
                           String msg, ApiCallback<MyEarningsModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/Profit/myProfit.html", params, delegate, msg, true,
                MyEarningsModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as MyCreditModel.
     */
    public void myCredit(String p1_UserId, HttpUIDelegate delegate,
                         String msg, ApiCallback<MyCreditModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/myPoints.html", params, delegate, msg, true,
                MyCreditModel.class, callback);
    }

    /**
     * Paged by an int index put as is, with a string type filter alongside.
     */
    public void myCreditHistory(String p1_UserId, String p2_Type,
                                int p3_PageIndex, HttpUIDelegate delegate, String msg,
                                ApiCallback<CreditHistoryModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Type", p2_Type);
        params.put("p3_PageIndex", p3_PageIndex);
        post("/home/User/pointsLog.html", params, delegate, msg, true,
                CreditHistoryModel.class, callback);
    }

    /**
     * The ID card value is sent under the key p3_IDCard, spelled with a capital D, not p3_IdCard.
     */
    public void changePhone(String p1_UserId, String p2_Mobile, String p3_IdCard,
                            String p4_Code, HttpUIDelegate delegate, String msg,
                            ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Mobile", p2_Mobile);
        params.put("p3_IDCard", p3_IdCard);
        params.put("p4_Code", p4_Code);
        post("/home/User/updateMobile.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Paged like getMyRoute, with no check on the page index.
     */
    public void myCoupon(String p1_UserId, int p2_PageIndex,
                         HttpUIDelegate delegate, String msg,
                         ApiCallback<MyCouponModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post("/home/User/couponList.html", params, delegate, msg, true,
                MyCouponModel.class, callback);
    }

    /**
     * Only the user id is sent; the reply is parsed as MyInvitationModel.
     */
    public void myInvitation(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<MyInvitationModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/getMyCouponCode.html", params, delegate, msg, true,
                MyInvitationModel.class, callback);
    }

    /**
     * Sends the entered code under p2_Invitation; the reply is BaseDTOModel.
     */
    public void exchangeCoupon(String p1_UserId, String p2_Invitation,
                               HttpUIDelegate delegate, String msg,
                               ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Invitation", p2_Invitation);
        post("/home/User/exchangeCoupon.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Query time and type are strings; the page index is an int with no lower-bound check.
     */
    public void earningsDetail(String p1_UserId, String p2_QueryTime,
                               String p3_Type, int p4_PageIndex, HttpUIDelegate delegate,
                               String msg, ApiCallback<EarningsDetailModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_QueryTime", p2_QueryTime);
        params.put("p3_Type", p3_Type);
        params.put("p4_PageIndex", p4_PageIndex);
        post("/home/Profit/profitList.html", params, delegate, msg,
                true, EarningsDetailModel.class, callback);
    }

    /**
     * With no UI delegate nothing is sent and the callback never runs. Otherwise this is a GET
     * with empty parameters and an empty Http tag.
     */
    public void getPics(HttpUIDelegate delegate,
                        ApiCallback<GetPicModel> callback) {
        if (delegate == null) return;
        HttpRequestParams params = new HttpRequestParams();
        get("/home/Login/advImg.html", params, delegate, "",
                true,
                GetPicModel.class, callback);
    }

    /**
     * Sends p2_Url like unlocking does, but to the check-open-auth path, and parses the reply as
     * BaseDTOModel.
     */
    public void getBlueToothPermision(String p1_UserId, String p2_Url,
                                      HttpUIDelegate delegate, String msg,
                                      ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_Url", p2_Url);
        post("/home/Lock/checkOpenAuth.html", params, delegate, msg,
                true, BaseDTOModel.class, callback);
    }

    /**
     * The device number is sent under p2_BikeNo; the reply is parsed as MacModel.
     */
    public void getMac(String p1_UserId, String p2_Denumber,
                       HttpUIDelegate delegate, String msg, ApiCallback<MacModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BikeNo", p2_Denumber);
        post("/home/Lock/getBicycleInfo.html", params, delegate, msg,
                true, MacModel.class, callback);
    }

    /**
     * Also sends the device number under p2_BikeNo; the reply is parsed as BOderModel.
     */
    public void createBluetoothOrder(String p1_UserId, String p2_Denumber,
                                     HttpUIDelegate delegate, String msg, ApiCallback<BOderModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BikeNo", p2_Denumber);
        post("/home/Lock/addLog.html", params, delegate, msg, true, BOderModel.class, callback);
    }

    /**
     * Posts log id and bike number to the open-log path; finishOrder posts the same fields to the
     * close-log path.
     */
    public void updateBluetoothOrder(String p1_UserId, String p2_LogId,
                                     String p3_BikeNum, HttpUIDelegate delegate, String msg,
                                     ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_LogId", p2_LogId);
        params.put("p3_BikeNum", p3_BikeNum);
        post("/home/Lock/upLogByOpen.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * Posts to the same close-log path as finishBlueOrder, without the position and battery
     * fields.
     */
    public void finishOrder(String p1_UserId, String p2_LogId,
                            String p3_BikeNum, HttpUIDelegate delegate, String msg,
                            ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p2_LogId", p2_LogId);
        params.put("p3_BikeNum", p3_BikeNum);
        params.put("p1_UserId", p1_UserId);
        post("/home/Lock/upLogByClose.html", params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * With no UI delegate nothing is sent. Otherwise this is a parameterless GET with an empty
     * Http tag.
     */
    public void getRechargeAmounts(HttpUIDelegate delegate,
                                   ApiCallback<RechargeModel> callback) {
        if (delegate == null) return;
        HttpRequestParams params = new HttpRequestParams();
        get("/home/User/getReList.html", params, delegate, "",
                true, RechargeModel.class, callback);
    }

    /**
     * Any null argument, the callback included, makes it return without sending anything. This
     * differs from methods that accept a null callback through the wrapper.
     */
    public void getPriceAndBaseTime(String p1_UserId, String p2_Denumber,
                                    HttpUIDelegate delegate, ApiCallback<PriceModel> callback) {
        if (p1_UserId == null) return;
        if (p2_Denumber == null) return;
        if (delegate == null) return;
        if (callback == null) return;
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BikeNo", p2_Denumber);
        post("/home/User/getBicyclePrice.html", params, delegate, "",
                true, PriceModel.class, callback);
    }

    /**
     * Pages start at 1. A page index of 0 or less, or a null user id, delegate or msg, returns
     * silently, and the callback is never invoked.
     */
    public void getExpenseDetail(String p1_UserId, int p2_PageIndex,
                                 HttpUIDelegate delegate, String msg,
                                 ApiCallback<ExpenseModel> callback) {
        if (p1_UserId == null) return;
        if (p2_PageIndex < 1) return;
        if (delegate == null) return;
        if (msg == null) return;
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post("/Home/User/getPayMent.html", params, delegate, msg, true,
                ExpenseModel.class, callback);
    }

    /**
     * Same guards as getExpenseDetail, for the refund-details path.
     */
    public void getDepositDetail(String p1_UserId, int p2_PageIndex,
                                 HttpUIDelegate delegate, String msg,
                                 ApiCallback<RefundDetailModel> callback) {
        if (p1_UserId == null) return;
        if (p2_PageIndex < 1) return;
        if (delegate == null) return;
        if (msg == null) return;
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post("/Home/User/refundDetails.html", params, delegate, msg, true,
                RefundDetailModel.class, callback);
    }

    /**
     * Same guards as getExpenseDetail, for the recharge-details path.
     */
    public void getPayDetail(String p1_UserId, int p2_PageIndex,
                             HttpUIDelegate delegate, String msg,
                             ApiCallback<PayModel> callback) {
        if (p1_UserId == null) return;
        if (p2_PageIndex < 1) return;
        if (delegate == null) return;
        if (msg == null) return;
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post("/Home/User/rechargeDetails.html", params, delegate, msg,
                true, PayModel.class, callback);
    }

    /**
     * Sends no parameters and has the login flag off; the path comes from Config.
     */
    public void getCardList(HttpUIDelegate delegate, String msg,
                            ApiCallback<CardListModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        get(Config.GET_CARD_LIST, params, delegate, msg, false,
                CardListModel.class, callback);
    }

    /**
     * The path comes from Config; only the user id is sent.
     */
    public void getCardInfo(String p1_UserId, HttpUIDelegate delegate,
                            String msg, ApiCallback<CardInfoModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post(Config.GET_CARD_INFO, params, delegate, msg, true,
                CardInfoModel.class, callback);
    }

    /**
     * The path comes from Config; the reply is parsed as MemberLevelModel.
     */
    public void getMemberLevel(String p1_UserId, HttpUIDelegate delegate,
                               String msg, ApiCallback<MemberLevelModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post(Config.GET_MEMBER_LEVEL, params, delegate, msg,
                true, MemberLevelModel.class, callback);
    }

    /**
     * The path comes from Config; only the user id is sent, and the reply is BaseDTOModel.
     */
    public void normalUpGradeVip(String p1_UserId, HttpUIDelegate delegate,
                                 String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post(Config.NORMAL_UPGRADE_VIP, params, delegate, msg,
                true, BaseDTOModel.class, callback);
    }

    /**
     * The path comes from Config; the reply is parsed as BonusModel.
     */
    public void getBonusInfo(String p1_UserId, HttpUIDelegate delegate,
                             String msg, ApiCallback<BonusModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post(Config.GET_BONUS_INFO, params, delegate, msg,
                true, BonusModel.class, callback);
    }

    /**
     * Unlike the other paged calls, the page index here is a String.
     */
    public void getCashDetail(String p1_UserId, String p2_PageIndex,
                              HttpUIDelegate delegate, String msg,
                              ApiCallback<CashDetailValue> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        post(Config.GET_CASH_DETAIL, params, delegate, msg,
                true, CashDetailValue.class, callback);
    }

    public void getBonusDetail(String p1_UserId, String p2_PageIndex,
                               String p3_Month, HttpUIDelegate delegate, String msg,
                               ApiCallback<BonusDetailModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        // TextUtils.isEmpty is true for null or "", so a missing user id or page index returns
        // before sending; the callback is never invoked. p3_Month is not checked.
        if (TextUtils.isEmpty(p1_UserId) || TextUtils.isEmpty(p2_PageIndex))
            return;
        params.put("p1_UserId", p1_UserId);
        params.put("p2_PageIndex", p2_PageIndex);
        params.put("p3_Month", p3_Month);
        post(Config.GET_BONUS_DETAIL, params, delegate, msg,
                true, BonusDetailModel.class, callback);
    }

    /**
     * Card, bank name and holder are sent as strings to a path from Config.
     */
    public void saveBankCard(String p1_UserId, String p2_BankCard,
            String p3_BankName, String p4_BankUser, HttpUIDelegate delegate,
            String msg, ApiCallback<BaseDTOModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        params.put("p2_BankCard", p2_BankCard);
        params.put("p3_BankName", p3_BankName);
        params.put("p4_BankUser", p4_BankUser);
        post(Config.SAVE_BANK_CARD, params, delegate, msg, true,
                BaseDTOModel.class, callback);
    }

    /**
     * The path comes from Config; the reply is parsed as BankInfoModel.
     */
    public void getBank(String p1_UserId, HttpUIDelegate delegate,
                        String msg, ApiCallback<BankInfoModel> callback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post(Config.GET_BANK_INFO, params, delegate, msg, true,
                BankInfoModel.class, callback);
    }

    /**
     * Sits between Http and the caller's callback. It forwards each response unchanged, then
     * removes its own handle from the list it was filed in, without canceling it, so finished
     * requests do not stay tracked. As an inner class it edits the enclosing helper's lists
     * directly.
     */
    private class ApicancelCallbackWarpper<T> extends ApiCallback<T> {
        /**
         * Set by attachCancel after Http returns; it is null before then, and stays null if Http
         * returned no handle.
         */
        HttpCancel cancel;
        ApiCallback<T> warpper;
        /**
         * attachTag as it was when this wrapper was created. It stays fixed for this request even
         * after the helper's field is reset or changed.
         */
        String attachTag;

        public ApicancelCallbackWarpper(ApiCallback<T> warpper, String attachTag) {
            this.warpper = warpper;
            this.attachTag = attachTag;
        }

        @Override
        public void onApiCallback(HttpResponse response, T body, boolean isDestroyed) {
                // Forwarding comes before cleanup, so while the caller's callback runs the handle
                // is still filed, and a cancelAll made from inside it will still reach this
                // handle.
                if (warpper != null) {
                    warpper.onApiCallback(response, body, isDestroyed);
                }
            clearcancel();
        }
        @Override
        public void onApiCallback(HttpResponse response, T body) {
            // On this path the caller's three-argument method always receives isDestroyed as
            // false.
            if (warpper != null) {
                warpper.onApiCallback(response, body, false);
            }
            clearcancel();
        }

        /**
         * Passes false, so the finished request is only unlisted, never canceled.
         */
        public void clearcancel() {
            clearCancel(attachTag, cancel, false);
        }
    }
}
