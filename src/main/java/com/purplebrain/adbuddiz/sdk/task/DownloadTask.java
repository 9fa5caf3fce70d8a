/*
 * Fetches one resource's URL on Task's worker thread and hands the body to ResourceStorage, which
 * files it under the resource's name. Callers set resource, preferCache and listener before start;
 * the Listener declared here hears only of a stored download, while listeners added through Task
 * hear of every end.
 */
package com.purplebrain.adbuddiz.sdk.task;

import android.util.Log;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;
import com.purplebrain.adbuddiz.sdk.util.ResourceStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadTask extends Task {
    private static final String TAG = "AdBuddiz";

    public Resource resource = null;
    public boolean preferCache = false;
    public Listener listener = null;

    /** Stores the body, then tells the listener. A failed download stores nothing, tells no one. */
    @Override
    protected final void execute() {
        try {
            URLConnection connection = new URL(resource.getUrl()).openConnection();
            // True lets the connection answer from a cache; false asks for a fresh fetch.
            connection.setUseCaches(preferCache);

            InputStream is = connection.getInputStream();
            try {
                ResourceStorage.write(AdBuddiz.getContext(), is, resource);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot download " + resource.getUrl(), e);
            return;
        }

        // Called without a null check, so listener must be set before start.
        listener.onDownloaded(resource);
    }

    public interface Listener {
        void onDownloaded(Resource resource);
    }
}
