/*
 * Caches ad resources as files in the app's private storage, with subclasses deciding which files
 * an ad needs. isFileCached and deleteCachedFile find files by the name ResourceStorage gives a
 * resource. downloadIfMissing either marks a stored file as used or starts a DownloadTask. That
 * task's download callback calls the subclass's onFileReady, so each finished file makes the
 * strategy look at its ad again. Subclasses report results through the CacheListener passed to
 * setListener.
 */
package com.purplebrain.adbuddiz.sdk.cache.strategy;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;
import com.purplebrain.adbuddiz.sdk.task.DownloadTask;
import com.purplebrain.adbuddiz.sdk.task.Task;
import com.purplebrain.adbuddiz.sdk.util.ResourceStorage;

import java.util.Collection;

public abstract class BaseCacheStrategy {
    /**
     * Null until setListener is called.
     */
    protected CacheListener listener = null;

    /**
     * Null keeps each DownloadTask's own preferCache default; only the byte constructor sets it,
     * forcing true on every task this strategy starts.
     */
    private Boolean preferCache = null;

    /**
     * Each finished download goes back into the subclass through onFileReady, which lets it start
     * the ad's next missing file.
     */
    private DownloadTask.Listener downloadListener =
        new DownloadTask.Listener() {
            public final void onDownloaded(Resource downloadable) {
                onFileReady(downloadable);
            }
        };

    private Task.Listener completionListener =
        new Task.Listener() {
            public final void onFinished(Task download) {
            }
        };

    protected BaseCacheStrategy() {
    }

    /**
     * The byte value is ignored; passing any byte only selects this constructor.
     */
    protected BaseCacheStrategy(byte b) {
        preferCache = true;
    }

    /**
     * A resource that is not downloadable counts as cached, so callers treat it as always present.
     */
    public static boolean isFileCached(Resource downloadable) {
        boolean cached = true;

        if (downloadable.isDownloadable()) {
            cached = AdBuddiz.getContext().getFileStreamPath(ResourceStorage.getFileName(downloadable)).exists();
        }

        return cached;
    }

    /**
     * Does nothing for resources that are not downloadable, since they have no stored file.
     */
    protected static void deleteCachedFile(Resource downloadable) {
        if (downloadable.isDownloadable()) {
            AdBuddiz.getContext().deleteFile(ResourceStorage.getFileName(downloadable));
        }
    }

    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    public abstract void onFileReady(Resource downloadable);

    public abstract void onAdAvailable(Ad ad);

    public abstract void onAdsListed(Ad ad, Collection ads);

    public abstract boolean isFullyCached(Ad ad, Orientation orientation);

    /**
     * Returns true only when a download was started. False means the file is already stored (and
     * is now marked used) or the resource is not downloadable. The download itself finishes later
     * and reports through onFileReady.
     */
    public boolean downloadIfMissing(Resource downloadable) {
        boolean downloading = false;

        if (downloadable.isDownloadable()) {
            if (isFileCached(downloadable)) {
                ResourceStorage.markUsed(AdBuddiz.getContext(), downloadable);
            } else {
                DownloadTask task = new DownloadTask();
                task.resource = downloadable;

                if (preferCache != null) {
                    task.preferCache = preferCache;
                }

                task.listener = downloadListener;
                task.addListener(completionListener);

                task.start();

                downloading = true;
            }
        }

        return downloading;
    }

    public interface CacheListener {
        void onCached(Ad ad);

        void onCacheError(Ad ad, Exception exception);

        void onCacheDone(Ad ad);
    }
}
