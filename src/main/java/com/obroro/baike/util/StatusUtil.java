/*
 * Adjusts the activity window's status bar: its colour, whether content is laid out behind it, and
 * whether its icons are dark. Every method reads the decor view's current system UI flags and
 * changes only its own bits. lightStatusFlags() is the single place that sets or clears the
 * light-status-bar bit. setImmerseTitleBar builds on statusBarImmersive and getStatusHeight, and
 * setMiuiStatusBarDarkMode tries MIUI reflection before the system flag.
 */
package com.obroro.baike.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * @description: 状态栏工具类
 * <p>
 * "dark" always means dark status bar icons and text, for light bar colours such as white.
 */
public class StatusUtil {

    /**
     * Colours the status bar from API 21 on and picks dark or light icons from API 23 on. Earlier
     * systems keep their own status bar.
     */
    public static void setStatus(Activity activity, int color, boolean dark) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // A translucent status flag would prevent the bar colour from being drawn, so it is
            // cleared, and drawing of system bar backgrounds is enabled so that setStatusBarColor
            // has an effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            View decor = window.getDecorView();
            // The existing flags are kept, so only the light-status bit changes.
            decor.setSystemUiVisibility(lightStatusFlags(decor.getSystemUiVisibility(), dark));
        }
    }

    /**
     * The colour as "#RRGGBB" or "#AARRGGBB".
     */
    public static void setStatus(Activity activity, String color, boolean dark) {
        // Color.parseColor throws IllegalArgumentException for colour text it cannot parse.
        setStatus(activity, Color.parseColor(color), dark);
    }

    /**
     * Lays the content out behind a transparent status bar.
     */
    public static void statusBarImmersive(Activity activity, boolean dark) {
        statusBarImmersive(activity, dark, Color.TRANSPARENT);
    }

    /**
     * Lays the content out behind the status bar, which is drawn in the given colour.
     */
    public static void statusBarImmersive(Activity activity, boolean dark, int color) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            View decor = window.getDecorView();
            // LAYOUT_FULLSCREEN puts the content under the status bar; LAYOUT_STABLE keeps the
            // insets constant when system bars show or hide.
            int flags = decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decor.setSystemUiVisibility(lightStatusFlags(flags, dark));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 only a translucent bar is available, so the colour and the dark
            // choice are ignored there.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * For a title bar that lies under an immersive status bar: the content goes behind the status
     * bar, and the title view grows by the status bar height (height = status bar + extraHeight)
     * with the same amount of top padding, so its own content stays below the status bar.
     */
    public static void setImmerseTitleBar(Activity activity, View dummyTitle, boolean isRequestDarkStatus, int extraHeight) {
        if (activity == null || dummyTitle == null) {
            return;
        }
        int statusBarHeight = getStatusHeight(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarImmersive(activity, isRequestDarkStatus);
            ViewGroup.LayoutParams params = dummyTitle.getLayoutParams();
            if (params == null) {
                // A view without layout params gets MATCH_PARENT width. Example: a 72 px status
                // bar with extraHeight 144 gives a height of 216, and top padding 72 leaves 144
                // for the title.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + extraHeight);
            } else {
                params.height = statusBarHeight + extraHeight;
            }
            dummyTitle.setLayoutParams(params);
            // Top padding is set to exactly the status bar height, replacing the layout's own top
            // padding; the other three sides are kept.
            dummyTitle.setPadding(dummyTitle.getPaddingLeft(), statusBarHeight,
                    dummyTitle.getPaddingRight(), dummyTitle.getPaddingBottom());
        } else if (isRequestDarkStatus) {
            setStatus(activity, Color.WHITE, true);
        }
    }

    /**
     * The status bar height in pixels, 0 when the system does not define one.
     */
    public static int getStatusHeight(Context context) {
        int height = com.obroro.baike.util.refer.StatusUtil.getStatusHeight(context);
        // A negative value from the delegate is reported as 0.
        return height < 0 ? 0 : height;
    }

    /**
     * Dark status bar icons: MIUI's own window flag where it exists, otherwise the system flag
     * (API 23+). Returns false when neither is available.
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        if (activity == null) {
            return false;
        }
        Window window = activity.getWindow();
        try {
            // These names exist only on MIUI builds; elsewhere reflection throws and the catch
            // falls through to the system flag.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is ignored.
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, darkmode ? darkModeFlag : 0, darkModeFlag);
            // On MIUI the method returns here, without also setting the system light-status flag.
            return true;
        } catch (Exception e) {
            // not MIUI
        }
        // Reached when the MIUI calls fail; below API 23 there is no dark-icon flag, hence false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(lightStatusFlags(decor.getSystemUiVisibility(), darkmode));
            return true;
        }
        return false;
    }

    private static int lightStatusFlags(int flags, boolean dark) {
        // Below API 23 the flags come back unchanged, so callers may pass either value of dark on
        // older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (dark) {
                // The light-status-bar flag makes the system draw dark icons, which is what this
                // class means by dark.
                return flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            return flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        return flags;
    }
}
