package com.purplebrain.adbuddiz.sdk.util.report;

import android.content.Context;
import android.util.Log;

import com.purplebrain.adbuddiz.sdk.model.ad.MediaAd;

/** Stand-in: there is no report server here, so a failure is only written to the Android log. */
public final class AdFailureReporter {
    private static final String TAG = "AdBuddiz";

    public static void report(Context context, MediaAd ad) {
        // The tests find this under the AdBuddiz tag by its template URL.
        Log.w(TAG, "Cannot read the video metadata of the media ad " + ad.templateUrl);
    }
}
