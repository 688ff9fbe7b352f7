package com.parse;

/** Lets each Robolectric test start from a fresh Parse, whose static state outlives the application. */
public class ParseTestHelper {
    public static void reset() {
        // Also drops the interceptors that BackendAnswers added.
        Parse.destroy();
    }
}
