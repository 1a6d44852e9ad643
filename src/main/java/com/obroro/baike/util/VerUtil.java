/*
 * Reads the installed app's versionName through the package manager, using the app's own package
 * name.
 */
package com.obroro.baike.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 版本信息
 */
public class VerUtil {

    /**
     * The app's versionName from the package manager, or null when it cannot be read.
     */
    public static String getVer(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception must be caught, and callers then see null instead of a
            // version.
            return null;
        }
    }
}
