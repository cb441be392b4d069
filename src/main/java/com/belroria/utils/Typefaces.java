/*
 * Returns one Typeface per asset path, creating it from the app's assets on the first request and
 * handing back the same object afterwards.
 */
package com.belroria.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from the assets once and keeps it.
 */
public class Typefaces {
    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        // Holding the map's lock over both the check and the put means two threads asking for one
        // new path create that font only once.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
            }
            return cache.get(assetPath);
        }
    }
}
