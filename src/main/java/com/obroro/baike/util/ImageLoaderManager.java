/*
 * Loads images from http(s) URLs into ImageViews at one of three target sizes, and turns a picked
 * image Uri into a Base64 JPEG for upload. load() first tries the LRU cache keyed by URL and size.
 * On a miss it records the key the view wants in waiting and enqueues an OkHttp call. The callback
 * decodes, caches and posts to the main thread, where waiting decides whether the view still wants
 * that bitmap. One lazily built OkHttpClient serves every load.
 */
package com.obroro.baike.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads network images into ImageViews and encodes picked images for upload.
 * <p>
 * A download runs on OkHttp's threads; the decoded bitmap is set on the main thread, and only if
 * the view still waits for that URL (a recycled list row may have asked for another one since).
 * Decoded bitmaps are kept in a small memory cache. A failed download leaves the view as it is.
 */
public class ImageLoaderManager {

    private static final String TAG = "ImageLoaderManager";

    /** Longest edge a decoded image is reduced to: head portraits, list photos, full-width images. */
    private static final int HEADER_SIZE = 256;
    private static final int PHOTO_SIZE = 720;
    private static final int BIG_SIZE = 1440;
    /** Longest edge and JPEG quality of an encoded upload. */
    private static final int UPLOAD_SIZE = 1280;
    private static final int UPLOAD_QUALITY = 80;

    /**
     * Built on first use by getClient(), whose class-level lock guards this field.
     */
    private static OkHttpClient client;
    /**
     * Moves bitmap delivery from OkHttp's background threads to the UI thread, the only thread
     * that may touch an ImageView.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each view to the cache key it last asked for; weak keys let a view that is referenced
     * nowhere else be collected without being removed here.
     */
    private static final Map<ImageView, String> waiting =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Bounded to 8 MiB of bitmap bytes as counted by getByteCount: a 720x720 ARGB_8888 bitmap
     * takes about 2 MB, so roughly four fit.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** Large images: adverts and message pictures. */
    public static void setLoadBigImg(String url, ImageView view) {
        load(url, view, BIG_SIZE);
    }

    /** Ordinary pictures: photos, bank and card logos. */
    public static void setLoadPhoto(String url, ImageView view) {
        load(url, view, PHOTO_SIZE);
    }

    /** Small square pictures: head portraits and thumbnails. */
    public static void setLoadHeader(String url, ImageView view) {
        load(url, view, HEADER_SIZE);
    }

    /**
     * The picked image as Base64 (no line breaks) of a JPEG whose longest edge is at most 1280 px.
     * Returns "" when the image cannot be read or decoded.
     */
    public static String getBase64Str(Uri uri, Context context) {
        if (uri == null || context == null) {
            return "";
        }
        byte[] data;
        try {
            data = readAll(open(uri, context));
        } catch (IOException e) {
            Log.w(TAG, "getBase64Str: cannot read " + uri, e);
            return "";
        }
        // Decoding only halves while the longest edge stays at or above 1280, so a 4000 px photo
        // decodes at 2000 px and still needs the scaling below.
        Bitmap bitmap = decode(data, UPLOAD_SIZE);
        if (bitmap == null) {
            return "";
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > UPLOAD_SIZE) {
            // Integer arithmetic keeps the aspect ratio: 2000x1500 becomes 2000*1280/2000 = 1280
            // by 1500*1280/2000 = 960.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * UPLOAD_SIZE / longest,
                    bitmap.getHeight() * UPLOAD_SIZE / longest, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void load(final String url, final ImageView view, final int maxSize) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The size is part of the key, so one URL loaded both as a header and as a photo is cached
        // twice, at two resolutions.
        final String key = url + "#" + maxSize;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            // A cache hit drops any pending request for this view, so a slower download of an
            // older URL cannot overwrite the image set here.
            waiting.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // Recorded before the request starts; the next load() for the same view replaces it, which
        // makes the older response be ignored.
        waiting.put(view, key);
        Request request;
        try {
            // OkHttp's builder throws IllegalArgumentException for anything other than an http or
            // https URL, such as a bare file path.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "load: not an http url " + url);
            waiting.remove(view);
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing is shown, and the waiting entry stays until the view asks for another
                // key or is collected.
                Log.w(TAG, "load failed: " + url + " " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful() || body == null) {
                        Log.w(TAG, "load failed: " + url + " http " + response.code());
                        return;
                    }
                    // Runs on an OkHttp thread, so decoding never blocks the UI.
                    final Bitmap bitmap = decode(body.bytes(), maxSize);
                    if (bitmap == null) {
                        Log.w(TAG, "load: not an image " + url);
                        return;
                    }
                    // Cached even if the view has moved on, so the next request for this key is
                    // served without downloading.
                    cache.put(key, bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the view's latest key wins, so a list row recycled for another
                            // URL keeps its newer request.
                            if (key.equals(waiting.get(view))) {
                                waiting.remove(view);
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // returns above.
                    response.close();
                }
            }
        });
    }

    /**
     * Synchronized so that simultaneous first calls build only one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /** Decodes with the largest power-of-two reduction that keeps the longest edge >= maxSize. */
    private static Bitmap decode(byte[] data, int maxSize) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are read here; for data that is not an image they give no size above 1,
        // so the sample stays 1 and the full decode below returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Example: longest edge 3000 with maxSize 720: 3000/2 = 1500 and 3000/4 = 750 pass, 3000/8
        // = 375 fails, so the sample is 4 and the bitmap is 750 px.
        while (longest / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static InputStream open(Uri uri, Context context) throws IOException {
        // A Uri with no scheme is treated as a plain file path, so Uri.parse applied to a path
        // also works.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream becomes an IOException, so getBase64Str handles it in its single catch and
        // returns "".
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return in;
    }

    /**
     * Reads the stream to its end and closes it in every case, including when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
