/*
 * Turns accelerometer and magnetic-field readings into a compass heading for the current marker.
 * Each sensor event stores its latest reading. Once both kinds have arrived and a marker is set,
 * the two readings give a rotation matrix, then an azimuth that is adjusted for screen rotation
 * and normalised to 0 to 360 degrees. The heading is stored only when it moves at least MIN_CHANGE
 * degrees and at least TIME_SENSOR ms have passed since the last stored heading.
 * registerSensorListener and unRegisterSensorListener bracket the period in which events arrive.
 */
package com.obroro.baike.controller.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * Follows the phone's compass heading (accelerometer + magnetic field) for the "my position"
 * marker while registered. The heading is worked out relative to the screen's rotation and kept
 * in degrees clockwise from north; small changes (under 3 degrees) and changes within 100 ms of
 * the last one are ignored. The map stand-in has no marker rotation, so the heading is only kept.
 */
public class SensorEventHelper implements SensorEventListener {

    /**
     * Milliseconds that must pass after a stored heading before another is accepted.
     */
    private static final long TIME_SENSOR = 100;
    private static final float MIN_CHANGE = 3;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final Sensor mMagnetic;
    private final Context mContext;
    /**
     * Latest readings of each sensor; both are needed together, since each event brings only one
     * of them.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;
    /**
     * Advanced only when a heading is stored, so a run of rejected small changes does not keep
     * postponing the next update.
     */
    private long lastTime = 0;
    /**
     * Starts at 0, so the first accepted heading must be at least 3 degrees from north.
     */
    private float mAngle;
    private Marker mMarker;

    public SensorEventHelper(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            mAccelerometer = null;
            mMagnetic = null;
        }
    }

    /**
     * Starts listening; a device without the two sensors gives no heading.
     */
    public void registerSensorListener() {
        if (mSensorManager == null || mAccelerometer == null || mMagnetic == null) {
            return;
        }
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterSensorListener() {
        if (mSensorManager == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
    }

    /**
     * The marker whose heading is followed; null stops following.
     */
    public void setCurrentMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only x, y and z are copied, as the event's value array can be longer.
            System.arraycopy(event.values, 0, mGravity, 0, 3);
            mHasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
            mHasGeomagnetic = true;
        }
        // No heading can be formed until each sensor has reported once, and none is worked out
        // while no marker is set.
        if (!mHasGravity || !mHasGeomagnetic || mMarker == null) {
            return;
        }
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR) {
            return;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false for unusable input, such as readings taken in free fall;
        // such an event is skipped.
        if (!SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // Azimuth comes in radians from -π to π; for example, -170 degrees with the screen at 90
        // gives -80.
        float angle = (float) Math.toDegrees(orientation[0]) + getScreenRotationOnPhone();
        // Java's % keeps the sign, so adding 360 before a second % maps -80 to 280 and leaves 370
        // as 10.
        angle = (angle % 360 + 360) % 360;
        float change = Math.abs(angle - mAngle);
        // The shorter way round is compared: from 359 to 1 the raw change is 358, but min(358, 2)
        // = 2 is under 3, so it is ignored.
        if (Math.min(change, 360 - change) < MIN_CHANGE) {
            return;
        }
        mAngle = angle;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Degrees the screen is turned from its natural orientation.
     */
    private int getScreenRotationOnPhone() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        // The rotation constants are mapped to degrees so they can be added to the azimuth above.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
