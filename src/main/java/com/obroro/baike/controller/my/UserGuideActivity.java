/*
 * Shows a web page inside the app: initUi enables JavaScript and loads the "url" extra,
 * getBarTitle takes the bar text from the "title" extra, and the back key first walks back through
 * pages visited in the view before closing the screen.
 */
package com.obroro.baike.controller.my;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Web page (agreements, help pages, messages): loads extra "url" and shows extra "title" in the
 * title bar.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_user_guide)
public class UserGuideActivity extends BaseBackActivity {

    @ViewById(R.id.wv_user_guide)
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, Color.WHITE, true);
        // JavaScript is enabled for every page loaded here, including pages reached through links.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the page instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a url extra nothing is loaded and the view stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected CharSequence getBarTitle() {
        CharSequence title = getIntent().getCharSequenceExtra("title");
        // Without a title extra the base class's title is used.
        return title != null ? title : super.getBarTitle();
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the view; only at the first page does it close
        // the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
