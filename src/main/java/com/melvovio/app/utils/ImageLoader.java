/*
 * Each load shows the placeholder at once and records the URL as the view's pending request. It
 * then hands the download to a thread pool. The finished result is posted back to the main thread
 * and applied only if the view is still waiting for that same URL. PENDING is the state shared by
 * the two halves. fetch returns null instead of throwing, so a failure reaches the caller only
 * through the callback, as onError.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP on a background thread and shows them on the main thread.
 */
public class ImageLoader {

    public interface LoadCallback {
        void onSuccess();

        void onError();
    }

    /**
     * At most three downloads run at once. Further loads wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** The last URL asked for per view (main thread only), so a recycled row shows no stale image. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();

    public static void load(ImageView view, String url) {
        load(view, url, 0, 0, 0, null);
    }

    public static void load(ImageView view, String url, int placeholderRes) {
        load(view, url, placeholderRes, 0, 0, null);
    }

    public static void loadSized(ImageView view, String url, int width, int height) {
        load(view, url, 0, width, height, null);
    }

    public static void load(ImageView view, String url, LoadCallback callback) {
        load(view, url, 0, 0, 0, callback);
    }

    /**
     * Shows the placeholder first (0 clears the view). A width or height of 0 keeps the image's
     * own size.
     */
    private static void load(final ImageView view, final String url, int placeholderRes, final int width, final int height, final LoadCallback callback) {
        // This runs before the URL check, so an empty URL still leaves the view showing the
        // placeholder, or nothing when the placeholder is 0.
        view.setImageResource(placeholderRes);
        if (StringUtils.isEmpty(url)) {
            // Dropping the entry makes a download still running for an earlier URL be ignored when
            // it arrives.
            PENDING.remove(view);
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // A later call for the same view replaces this URL, so the result of the earlier download
        // is discarded in the check below.
        PENDING.put(view, url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, width, height);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Suppose a recycled row asks for A and then B. When A finishes, PENDING
                        // holds B, so A's bitmap and callback are skipped.
                        if (!url.equals(PENDING.get(view))) {
                            return;
                        }
                        // Removing the finished entry keeps the map from holding views that are no
                        // longer waiting for anything.
                        PENDING.remove(view);
                        // On failure the placeholder stays in place. Only the callback tells of
                        // the error.
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            if (bitmap != null) {
                                callback.onSuccess();
                            } else {
                                callback.onError();
                            }
                        }
                    }
                });
            }
        });
    }

    /** Returns the image scaled down to fit width x height (0 keeps its size), or null on any failure. */
    static Bitmap fetch(String url, int width, int height) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connection or read that takes longer than 15 seconds throws IOException, which
            // ends in a null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // A stream that could not be decoded gives null here. Without a full target size the
            // bitmap comes back unscaled.
            if (bitmap == null || width <= 0 || height <= 0) {
                return bitmap;
            }
            // For example, an 800x600 image into 200x200 gives min(0.25, 0.333) = 0.25, so the
            // result is 200x150.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            // Images already within the target are never scaled up.
            if (scale >= 1) {
                return bitmap;
            }
            // Math.max keeps at least one pixel. For example, 4000x2 into 100x100 gives a scale of
            // 0.025, and the height would round to 0 without it.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // This runs on every path, failures included, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
