package com.obroro.baike.interfaces;

import android.webkit.WebView;

import java.util.List;

public interface IcallBack {

    /**
     * Receives a list of WebView instances in one call.
     */
    void callback(List<WebView> webViews);


}
