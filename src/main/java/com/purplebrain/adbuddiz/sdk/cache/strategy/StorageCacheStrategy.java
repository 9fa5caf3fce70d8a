/*
 * Caches one file per orientation an ad needs, starting at most one download per call. tryCache
 * runs when an ad becomes available and again after each file is downloaded. It marks the stored
 * files as used and downloads the first missing one. Once every needed orientation is stored, it
 * reports onCacheDone. Exceptions go to onCacheError. isFullyCached checks every resource for one
 * orientation, and onAdsListed hands the listed ads to ResourceCleaner.
 */
package com.purplebrain.adbuddiz.sdk.cache.strategy;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;
import com.purplebrain.adbuddiz.sdk.util.AdResources;
import com.purplebrain.adbuddiz.sdk.util.ResourceCleaner;
import com.purplebrain.adbuddiz.sdk.util.ResourceStorage;
import com.purplebrain.adbuddiz.sdk.util.device.DeviceInfo;

import java.util.Collection;
import java.util.Iterator;

public final class StorageCacheStrategy extends BaseCacheStrategy {
    public StorageCacheStrategy() {
        // Uses the byte constructor, so every download this strategy starts has preferCache set to
        // true.
        super((byte) 0);
    }

    /**
     * Example: a BOTH ad on a device whose current orientation's file is stored but whose opposite
     * orientation's file is not. The opposite file is downloaded, and its completion calls
     * tryCache again. Both checks then pass, and onCacheDone fires.
     */
    private void tryCache(Ad ad) {
        try {
            if (ad.getOrientation() == Orientation.BOTH) {
                Orientation orientation = DeviceInfo.getOrientation();
                if (markUsedIfCached(ad, orientation)) {
                    orientation = Orientation.opposite(orientation);
                    if (markUsedIfCached(ad, orientation)) {

                        if (listener != null) {
                            listener.onCacheDone(ad);
                        }

                        return;
                    }
                }

                // orientation is the first one found missing: the current one, or the
                // opposite one if the current was already stored.
                downloadFor(ad, orientation);
            } else {
                Orientation orientation = ad.getOrientation();
                if (markUsedIfCached(ad, orientation)) {
                    if (listener != null) {
                        listener.onCacheDone(ad);
                    }
                } else {
                    downloadFor(ad, orientation);
                }
            }
        } catch (Exception e) {
            // Errors from resource lookup or from starting a download are reported here instead of
            // propagating to the caller.
            listener.onCacheError(ad, e);
        }
    }

    /**
     * Checking is not read-only: a stored file is also marked used through ResourceStorage.
     */
    private static boolean markUsedIfCached(Ad ad, Orientation orientation) {
        boolean cached = false;
        Resource file = AdResources.getResource(ad, orientation);

        if (isFileCached(file)) {
            ResourceStorage.markUsed(AdBuddiz.getContext(), file);
            cached = true;
        }

        return cached;
    }

    /**
     * Fetches the single resource for that orientation and downloads it only if it is missing.
     */
    private boolean downloadFor(Ad ad, Orientation orientation) {
        return downloadIfMissing(AdResources.getResource(ad, orientation));
    }

    @Override
    public final void onFileReady(Resource file) {
        tryCache(file.ad);
    }

    @Override
    public final void onAdAvailable(Ad ad) {
        tryCache(ad);
    }

    @Override
    public final void onAdsListed(Ad ad, Collection ads) {
        // Cleanup works on the whole listed collection; the ad argument is not used.
        new ResourceCleaner().clean(ads);
    }

    @Override
    public final boolean isFullyCached(Ad ad, Orientation orientation) {
        boolean cached = true;

        // Unlike tryCache, which checks one resource per orientation, this checks every resource
        // for the orientation and stops at the first missing one. An empty resource list yields
        // true.
        Iterator<Resource> i = AdResources.getResources(ad, orientation).iterator();
        while (cached && i.hasNext()) {
            cached = isFileCached(i.next());
        }

        return cached;
    }
}
