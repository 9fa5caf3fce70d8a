package com.purplebrain.adbuddiz.sdk;

import android.content.Context;

public final class AdBuddiz {
    /**
     * Null until setContext runs; downloads, cleaning, orientation and metadata lookups all read
     * it.
     */
    private static Context context = null;

    /** Called once by the app, before any ad is cached. */
    public static void setContext(Context context) {
        AdBuddiz.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
