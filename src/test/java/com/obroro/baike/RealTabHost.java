/*
 * Empty shadows for TabHost and TabHost.TabSpec take the place of Robolectric's legacy shadows for
 * these classes, so the tests run TabHost's own code.
 */
package com.obroro.baike;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's legacy ShadowTabHost (and its ShadowTabSpec) keep tab specs in a list
 * instead of adding the indicators to the TabWidget; these empty shadows replace them, so TabHost runs
 * its real code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
