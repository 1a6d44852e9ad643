/*
 * Callback-based contract for three requests, each taking a tk string and a HttpUIDelegate: fetch
 * a GeofenceModel for a city code, close an account by mac, and finish an order with location,
 * order number and amount.
 */
package com.obroro.baike.controller.interfaces;

import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.CloseAccountModel;
import com.obroro.baike.model.GeofenceModel;

public interface IGeofence {
    public void getGeofence(String tk,HttpUIDelegate delegate,String cityCode, ApiCallback<GeofenceModel> callback);
    public void closeAccount(String tk,HttpUIDelegate delegate,String mac, ApiCallback<CloseAccountModel> callback);
    public void finishBlueOrder(String tk,String mac,String uid,double lng,double lat,int orderNo,HttpUIDelegate delegate,String amount, ApiCallback<BaseDTOModel> callback);
}
