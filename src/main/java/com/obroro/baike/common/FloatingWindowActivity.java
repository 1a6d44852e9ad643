/*
 * Sizes the activity's window after the base setup: full screen width from WindowInfo and whatever
 * height getHeight returns.
 */
package com.obroro.baike.common;

import android.os.Bundle;

import com.obroro.baike.util.WindowInfo;

/**
 * 悬浮窗口样式的Activity，窗口大小为屏幕宽度 x {@link #getHeight()}
 */
public class FloatingWindowActivity extends BaseBackActivity {

    protected WindowInfo windowInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getHeight runs before windowInfo is checked here, so both places create it lazily; a
        // subclass's getHeight may rely on it.
        int height = getHeight();
        if (windowInfo == null) {
            windowInfo = new WindowInfo(this);
        }
        getWindow().setLayout(windowInfo.getWidth(), height);
    }

    /**
     * 窗口高度，默认为屏幕高度
     */
    protected int getHeight() {
        if (windowInfo == null) {
            windowInfo = new WindowInfo(this);
        }
        return windowInfo.getHeight();
    }
}
