/*
 * Opens the camera while the screen is in front and camera permission is granted, feeds each
 * preview frame to a zxing QR reader, and ends the screen with the first code read. The camera and
 * the preview surface can become ready in either order: openCamera starts the preview only when
 * the surface exists, and surfaceCreated starts it only when the camera is open. onPause always
 * releases the camera and onResume reopens it, while the scanned flag stops both decoding and
 * reopening once a code has been found.
 */
package com.obroro.baike.controller.zxing.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.main.CamelBikeFragment;

import java.io.IOException;
import java.util.List;

/**
 * QR scanner: camera preview frames are decoded with zxing. The scanned text goes back as
 * "bikeNo" with RESULT_OK, or, when the caller passed a "source" extra, as "url" with result code
 * 102 (CamelBikeFragment.REQUEST_BLUETOOTH_LOCK). "Type the number instead" goes back as
 * resultNumberInput, and the caller opens InputNoActivity_.
 */
public class MipcaCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Result code meaning: the user wants to type the bike number instead of scanning it.
     */
    public static final int resultNumberInput = 101;

    private static final String TAG = "MipcaCaptureActivity";
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceHolder surfaceHolder;
    /**
     * Together with camera, decides who starts the preview: whichever of the camera and the
     * surface is ready second.
     */
    private boolean hasSurface;
    /**
     * Lets a late permission grant open the camera only while the screen is still in front.
     */
    private boolean resumed;
    /**
     * The prompt is shown at most once per screen instance; after a denial, later resumes neither
     * ask again nor open the camera.
     */
    private boolean askedPermission;
    private Camera camera;
    /**
     * Preview frame size read when the camera opens; decode needs it to interpret the raw frame
     * bytes.
     */
    private int previewWidth, previewHeight;
    /** Set once a code has been read; later frames are ignored. */
    private boolean scanned;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_capture_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.tv_capture_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No intent data is attached; the result code alone carries the choice.
                setResult(resultNumberInput);
                finish();
            }
        });
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.capture_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (cameraPermitted()) {
            openCamera();
        } else if (!askedPermission) {
            askedPermission = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Released here, so the number input screen opened next can use the camera for its torch.
        closeCamera();
        super.onPause();
    }

    private boolean cameraPermitted() {
        // Below Android 6.0 (API 23) permissions are granted at install time, so the runtime check
        // applies only on newer systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults means the prompt was cancelled; that is treated like a denial and
        // only a toast is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (resumed) {
                openCamera();
            }
        } else {
            toast(R.string.capture_no_permission);
        }
    }

    private void openCamera() {
        // Keeps a second open from happening, for example a grant arriving after onResume already
        // opened the camera, and keeps the camera closed once a code was read.
        if (camera != null || scanned) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            camera = Camera.open();
            if (camera == null) {
                toast(R.string.capture_no_camera);
                return;
            }
            // Rotates only the on-screen preview for a portrait layout; the frame bytes passed to
            // onPreviewFrame keep the sensor's orientation, which the QR reader does not mind.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera supports it; otherwise the camera's
            // default mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The parameters are read again so the size is the one the camera actually uses.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewCallback(this);
            if (hasSurface) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "openCamera: ", e);
            closeCamera();
            toast(R.string.capture_no_camera);
        }
    }

    private void startPreview() {
        try {
            // If this throws, the preview is not running and only a log entry is left.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "startPreview: ", e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is detached before stopping so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is released in onPause.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames still queued after a successful scan are dropped here.
        if (scanned || data == null) {
            return;
        }
        String text = decode(data, previewWidth, previewHeight);
        if (!TextUtils.isEmpty(text)) {
            onScanned(text);
        }
    }

    /**
     * Reads a QR code from one preview frame (NV21: its first width * height bytes are the
     * luminance). Returns the code's text, or null when the frame holds none.
     */
    public String decode(byte[] data, int width, int height) {
        // Rejects frames smaller than the luminance plane: a 640 x 480 preview needs at least
        // 307200 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // The whole frame is used as the crop, without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, whether or not it found a code, so each
            // frame is decoded afresh.
            reader.reset();
        }
    }

    private void onScanned(String text) {
        // Set before anything else so that onPreviewFrame and openCamera ignore everything after
        // the first result.
        scanned = true;
        closeCamera();
        String source = getIntent().getStringExtra("source");
        // Without a "source" extra the text is treated as a bike number; with one it is passed on
        // as a url under the Bluetooth-lock result code.
        if (TextUtils.isEmpty(source)) {
            setResult(RESULT_OK, new Intent().putExtra("bikeNo", text));
        } else {
            setResult(CamelBikeFragment.REQUEST_BLUETOOTH_LOCK, new Intent().putExtra("url", text));
        }
        finish();
    }
}
