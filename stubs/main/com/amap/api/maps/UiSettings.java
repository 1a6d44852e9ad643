// Stand-in for the AMap map SDK's UiSettings: the map takes no gestures and shows no controls.
package com.amap.api.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
