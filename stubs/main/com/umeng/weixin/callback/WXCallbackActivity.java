// Stand-in for Umeng's com.umeng.weixin.callback.WXCallbackActivity (share SDK, not served): the
// activity WeChat opens to return a share result. No share is ever in flight here, so it has
// nothing to hand on and closes.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
