/*
 * Sets up the application through a Tinker ApplicationLike instead of a plain Application. The
 * constructor reads the Bugly, WeChat and QQ ids and keys from string resources and keeps the App
 * instance in a static field. onBaseContextAttached installs MultiDex and then Tinker through
 * Beta. onCreate initialises Bugly, the Umeng share API and Sugar ORM, then registers the share
 * platform keys, and onTerminate shuts Sugar down.
 */
package com.obroro.baike;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.orm.SugarContext;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.entry.ApplicationLike;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.util.concurrent.Executor;

/**
 *ApplicationLike代理类
 */
public class AppLike extends ApplicationLike {
    static Executor THREAD_POOL_EXECUTOR;
    private static App app;
    private String buglyId;
    private String wxId;
    private String wxSecrete;
    private String qqId;
    private String qqKey;
    public AppLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                   long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
        // The keys are read here because the later steps that need them only get the ids through
        // these fields.
        buglyId = application.getString(R.string.bugly_app_id);
        wxId = application.getString(R.string.weixin_app_id);
        wxSecrete = application.getString(R.string.weixin_secrete);
        qqId = application.getString(R.string.qq_id);
        qqKey = application.getString(R.string.qq_key);
        // The cast throws ClassCastException if the host Application is not an App, so this
        // delegate only works with that class.
        app = (App) application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bugly uses the id read in the constructor, and the third argument turns on its debug
        // mode.
        Bugly.init(getApplication(), buglyId, true);
        UMShareAPI.get(app);
        SugarContext.init(app);
        setKey();
    }
    private void setKey() {
        PlatformConfig.setWeixin(wxId, wxSecrete);
        PlatformConfig.setQQZone(qqId, qqKey);

    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex is installed before Beta.installTinker, so classes from secondary dex files can
        // be loaded when Tinker starts.
        MultiDex.install(base);
        Beta.installTinker(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // This mirrors SugarContext.init in onCreate and releases the ORM context.
        SugarContext.terminate();
    }
}
