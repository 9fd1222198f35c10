package com.sytevia.common;

import android.util.LruCache;

/**
 * Least-recently-used cache keyed by String (task id or icon URL), counting entries. Built on the
 * framework LruCache because the adapters shrink it with trimToSize.
 */
public class MyLruCache<V> extends LruCache<String, V> {

    public MyLruCache(int maxSize) {
        super(maxSize);
    }
}
