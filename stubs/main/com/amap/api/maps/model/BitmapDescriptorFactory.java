// Stand-in for the AMap map SDK's BitmapDescriptorFactory: wraps a bitmap, or renders a drawable
// resource of the running application into one.
package com.amap.api.maps.model;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        Drawable d = ActivityThread.currentApplication().getResources().getDrawable(resId, null);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()),
                Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
