package com.parse;

import android.content.Context;

/**
 * Stand-in for Parse's crash-reporting add-on, a hosted crash-collection service that no served
 * Parse SDK includes. Enabling it reports nothing.
 */
public class ParseCrashReporting {

    public static void enable(Context context) {
    }
}
