package com.kochava.android.tracker;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the Kochava install-attribution tracker, which no package registry serves. It only
 * keeps the settings it is given; nothing is tracked or sent.
 */
public class Feature {

    private static boolean debug;
    private static boolean errorDebug;

    private final Context context;
    private final HashMap<String, Object> settings;

    public Feature(Context context, HashMap<String, Object> settings) {
        this.context = context;
        this.settings = settings;
    }

    public static void enableDebug(boolean enabled) {
        debug = enabled;
    }

    public static void setErrorDebug(boolean enabled) {
        errorDebug = enabled;
    }
}
