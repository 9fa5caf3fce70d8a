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
        super((byte) 0);
    }

    private void tryCache(Ad ad) {
        try {
            // For BOTH, the current orientation is checked first and the opposite one only if the
            // first is already stored. At most one download starts per call, and its onFileReady
            // callback re-runs this method for the next step.
            if (ad.getOrientation() == Orientation.BOTH) {
                Orientation location = DeviceInfo.getOrientation();
                if (saveToStorage(ad, location)) {
                    location = Orientation.opposite(location);
                    if (saveToStorage(ad, location)) {

                        if (listener != null) {
                            listener.onCacheDone(ad);
                        }

                        return;
                    }
                }

                // location is the first orientation found missing: the current one, or the
                // opposite one if the current was already stored.
                downloadFor(ad, location);
            } else {
                Orientation location = ad.getOrientation();
                if (saveToStorage(ad, location)) {
                    if (listener != null) {
                        listener.onCacheDone(ad);
                    }
                } else {
                    downloadFor(ad, location);
                }
            }
        } catch (Exception e) {
            listener.onCacheError(ad, e);
        }
    }

    /**
     * Never downloads. It returns false when the file is missing and only refreshes the stored
     * file's usage mark when it is present.
     */
    private static boolean saveToStorage(Ad ad, Orientation location) {
        boolean cached = false;
        Resource file = AdResources.getResource(ad, location);

        if (isFileCached(file)) {
            ResourceStorage.markUsed(AdBuddiz.getContext(), file);
            cached = true;
        }

        return cached;
    }

    private boolean downloadFor(Ad ad, Orientation location) {
        return downloadIfMissing(AdResources.getResource(ad, location));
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
    public final void onAdsListed(Ad ad, Collection collection) {
        new ResourceCleaner().clean(collection);
    }

    @Override
    public final boolean isFullyCached(Ad ad, Orientation location) {
        boolean cached = true;

        Iterator i = AdResources.getResources(ad, location).iterator();
        // Stops at the first missing resource. An empty resource list counts as fully cached.
        while (cached && i.hasNext()) {
            cached = cached & isFileCached((Resource) i.next());
        }

        return cached;
    }
}
