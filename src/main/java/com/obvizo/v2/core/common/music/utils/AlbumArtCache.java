/*
 * Gives the notification large images by URL without blocking the caller. A lookup that misses
 * returns null at once, and the first miss for a URL queues a download on a single background
 * thread. A decoded image goes into a bounded LRU cache, so a later lookup for that URL finds it.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the art of the tracks by URL, and loads each URL once, off the main thread.
 */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * sizeOf is not overridden, so the limit counts entries: at most 20 images are kept.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(20);
    /**
     * A URL is added here only once and never removed, so a URL whose load failed or was evicted
     * is not fetched again.
     */
    private final Set<String> mRequested = Collections.synchronizedSet(new HashSet<>());
    /**
     * One worker thread, so downloads run one at a time in the order they were asked for.
     */
    private final Executor mLoader = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Returns the image cached for the URL, or null when it is not cached yet; then the first
     * call starts loading it, so that a later call finds it.
     */
    public Bitmap getBigImage(String url) {
        Bitmap image = mCache.get(url);
        if (image == null && mRequested.add(url)) {
            mLoader.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded != null) {
                        mCache.put(url, loaded);
                    }
                } catch (IOException ignored) {
                    // An unreadable URL leaves the track icon in place
                }
            });
        }
        return image;
    }
}
