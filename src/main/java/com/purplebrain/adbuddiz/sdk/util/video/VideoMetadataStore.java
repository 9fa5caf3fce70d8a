/*
 * Each save method writes one value into a private preferences file, keyed by the video's storage
 * file name, so a value follows the URL rather than the Resource instance; hasMetadata answers
 * true only once all three keys exist.
 */
package com.purplebrain.adbuddiz.sdk.util.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;
import com.purplebrain.adbuddiz.sdk.util.ResourceStorage;

/** A video file's duration and size, kept across restarts under the file's name. */
public final class VideoMetadataStore {
    /**
     * Appended to the file name: a file named N gets keys N_duration, N_width and N_height.
     */
    private static final String DURATION = "_duration";
    private static final String WIDTH = "_width";
    private static final String HEIGHT = "_height";

    private static SharedPreferences preferences() {
        return AdBuddiz.getContext().getSharedPreferences("adbuddiz_video_metadata", Context.MODE_PRIVATE);
    }

    public static void saveDuration(Resource video, long duration) {
        // apply writes to disk later but updates the in-memory map at once, so a following
        // hasMetadata sees the key.
        preferences().edit().putLong(ResourceStorage.getFileName(video) + DURATION, duration).apply();
    }

    public static void saveWidth(Resource video, int width) {
        preferences().edit().putInt(ResourceStorage.getFileName(video) + WIDTH, width).apply();
    }

    public static void saveHeight(Resource video, int height) {
        preferences().edit().putInt(ResourceStorage.getFileName(video) + HEIGHT, height).apply();
    }

    /**
     * Checks presence, not values; with two of the three saved it still answers false.
     */
    public static boolean hasMetadata(Resource video) {
        SharedPreferences preferences = preferences();
        String name = ResourceStorage.getFileName(video);
        return preferences.contains(name + DURATION) && preferences.contains(name + WIDTH)
            && preferences.contains(name + HEIGHT);
    }
}
