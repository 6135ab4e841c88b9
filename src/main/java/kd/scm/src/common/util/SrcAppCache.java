/*
 * Keeps named values per page in one static map keyed by the page view. put creates a page's inner
 * map on first use, and get reads it under the same lock and then checks and casts the type.
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

/**
 * Values a page keeps for the pages and validators opened from it (e.g. the page ids of its rule sub-pages,
 * "winrulepageid" / "vierulepageid"), held per page while the page lives.
 */
public class SrcAppCache {

    /**
     * Weak keys let a view's entry be dropped once the view is no longer referenced elsewhere;
     * WeakHashMap is not thread-safe, so every access synchronizes on it.
     */
    private static final Map<IFormView, Map<String, Object>> CACHE = new WeakHashMap<>();

    /** The value the page keeps under that key, as that type; null when it keeps none (or one of another type). */
    public static <T> T get(String key, Class<T> type, IFormView view) {
        Object value;
        // Only the lookup runs under the lock; the type check below uses the value read there.
        synchronized (CACHE) {
            Map<String, Object> values = CACHE.get(view);
            value = values == null ? null : values.get(key);
        }
        // A missing value (null) or a value of another type both give null, so callers cannot tell
        // the two apart.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Keeps the value under that key for the page (what the page does when it opens a sub-page). */
    public static void put(String key, Object value, IFormView view) {
        synchronized (CACHE) {
            CACHE.computeIfAbsent(view, v -> new HashMap<>()).put(key, value);
        }
    }
}
