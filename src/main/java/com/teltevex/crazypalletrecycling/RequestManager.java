/*
 * Holds one process-wide Volley RequestQueue, made on the first getInstance call. It also holds an
 * ImageLoader over that queue that caches up to 20 bitmaps by URL. Later calls return the same
 * object, whatever context they pass.
 */
package com.teltevex.crazypalletrecycling;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue, and an ImageLoader over it with a small in-memory bitmap cache.
 */
class RequestManager {
    private static RequestManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private RequestManager(Context context) {
        // The application context is used so the long-lived queue does not hold on to the activity
        // that first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, so 20 means bitmaps, not bytes.
            // When it is full, the least recently used URL is dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }

    <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
