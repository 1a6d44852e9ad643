/*
 * A FragmentTabHost subclass that only forwards the two standard view constructors, so it behaves
 * exactly like its parent; the two-argument constructor is the one layout inflation calls.
 */
package com.obroro.baike.util;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The home screen's tab host, declared in activity_main. It switches tabs as FragmentTabHost does
 * (the old tab's fragment is detached, the new one attached), so a tab fragment keeps its view
 * object between switches.
 */
public class MyFragmentTabHost extends FragmentTabHost {

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
