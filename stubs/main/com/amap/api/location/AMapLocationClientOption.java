// Stand-in for the AMap location SDK's AMapLocationClientOption: how a client locates. The
// device stand-in uses the single-fix flag and the interval; the other settings have nothing to
// act on here.
package com.amap.api.location;

public final class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    boolean onceLocation;
    long interval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        this.onceLocation = once;
        return this;
    }

    /**
     * Ignored here; in the SDK it makes a single-fix request return the best recent fix, while
     * here the first delivered fix ends it.
     */
    public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean enabled) {
        return this;
    }

    public AMapLocationClientOption setWifiActiveScan(boolean active) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean need) {
        return this;
    }
}
