/*
 * Sizes a placeholder view to fill the space under the status bar on Android M and above. Its
 * width becomes the screen width and its height becomes the status-bar height plus extraHeight.
 * The layout params are built to match the parent's layout type. On older versions the view is
 * left alone and, if requested, the inherited setStatus is applied with white and the dark flag.
 */
package com.obroro.baike.controller.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obroro.baike.util.StatusUtil;

/**
 * @description: 状态栏工具类
 */

public class MainStatusUtil extends StatusUtil {

    /**
     * Returns silently on a null activity or view, a missing WindowManager, or a status-bar height
     * of -1. With a 72 px status bar and an extraHeight of 20, the view becomes screen width by 92
     * px.
     */
    public static void setImmerseTitleBar(Activity context,View dummyTitle,boolean isRequestDarkStatus,int extraHeight){
        if(context == null || dummyTitle == null){
            return;
        }
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null){
            return;
        }
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int statusBarHeight = com.obroro.baike.util.refer.StatusUtil.getStatusHeight(context);
        if(statusBarHeight == -1){
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dummyTitle.measure(0, 0);
            View parent = (View) dummyTitle.getParent();
            // Under a ConstraintLayout the params are replaced with fresh ones, dropping any
            // existing constraints. RelativeLayout and FrameLayout reuse the current params, so
            // their rules, gravity and margins survive. Any other parent gets plain ViewGroup
            // params.
            if(parent instanceof ConstraintLayout){
                dummyTitle.setLayoutParams(new ConstraintLayout.LayoutParams(screenWidth,statusBarHeight + extraHeight));
            }
            else if(parent instanceof RelativeLayout){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dummyTitle.getLayoutParams();
                params.width = screenWidth;
                params.height = statusBarHeight + extraHeight;
                dummyTitle.setLayoutParams(params);
            }
            else if(parent instanceof FrameLayout){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dummyTitle.getLayoutParams();
                params.width = screenWidth;
                params.height = statusBarHeight + extraHeight;
                dummyTitle.setLayoutParams(params);
            }
            else{
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth,statusBarHeight + extraHeight);
                dummyTitle.setLayoutParams(params);
            }
        }
        else{
            if(isRequestDarkStatus){
                setStatus(context,Color.WHITE,true);
            }
        }
    }
}
