/*
 * Caches media ads by walking an ad's resources in order and starting at most one download per
 * walk. Each finished download calls onFileReady, which walks the list again, so files download
 * one after another until none is missing and onCacheDone fires. The overridden downloadIfMissing
 * adds work after a file is stored. For video-flagged resources it reads duration and size once
 * with MediaMetadataRetriever and keeps them on the MediaAd and in VideoMetadataStore. For the
 * ad's template asset it applies the ad's text replacements and swaps in a local copy.
 * isFullyCached requires video metadata as well as the files.
 */
package com.purplebrain.adbuddiz.sdk.cache.strategy;

import android.media.MediaMetadataRetriever;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;
import com.purplebrain.adbuddiz.sdk.model.ad.MediaAd;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.LocalResource;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.ResourceType;
import com.purplebrain.adbuddiz.sdk.util.ResourceCleaner;
import com.purplebrain.adbuddiz.sdk.util.ResourceStorage;
import com.purplebrain.adbuddiz.sdk.util.StreamUtils;
import com.purplebrain.adbuddiz.sdk.util.report.AdFailureReporter;
import com.purplebrain.adbuddiz.sdk.util.video.VideoMetadataStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class VideoCacheStrategy extends BaseCacheStrategy {
    public VideoCacheStrategy() {
        // The byte constructor makes every download started here use preferCache true.
        super((byte) 0);
    }

    /**
     * Example: resources A (stored), B (missing), C (missing). A is handled in place, B's download
     * starts, and the loop stops before C. B's completion calls cacheAd again, which reaches C the
     * same way. onCacheDone fires only on a walk where no download starts.
     */
    private void cacheAd(Ad ad) {
        try {
            boolean downloading = false;

            Iterator<Resource> iterator = ad.getResources().iterator();
            while (!downloading && iterator.hasNext()) {
                downloading = downloadIfMissing(iterator.next());
            }

            if (!downloading && listener != null) {
                listener.onCacheDone(ad);
            }

        } catch (Exception e) {
            // Exceptions from metadata extraction or template rewriting, including checked ones
            // rethrown by downloadIfMissing, end up here.
            listener.onCacheError(ad, e);
        }
    }

    /**
     * Returns true while the template is still downloading. Otherwise it reads the stored
     * template, replaces each key with its value in the map's iteration order (so overlapping keys
     * depend on that order), and writes the result as UTF-8 to a new local resource.
     */
    private boolean rewriteAndSave(Resource downloadable) throws IOException {
        boolean downloading = true;
        InputStream is = null;

        // False here means the original template is already stored, so it can be read back.
        if (!super.downloadIfMissing(downloadable)) {
            MediaAd mediaAd = (MediaAd) downloadable.ad;
            LocalResource file =
                new LocalResource(downloadable.ad, ResourceType.MEDIA, downloadable.getUrl(), true,
                    Orientation.BOTH, downloadable.getFlags());

            try {
                is = ResourceStorage.openStream(AdBuddiz.getContext(), downloadable);
                String sourceCode = StreamUtils.readString(is);

                for (Map.Entry<String, String> entry : mediaAd.replacements.entrySet()) {
                    sourceCode = sourceCode.replace(entry.getKey(), entry.getValue());
                }

                InputStream rewritten = null;
                try {
                    rewritten = new ByteArrayInputStream(sourceCode.getBytes("UTF-8"));
                    ResourceStorage.write(AdBuddiz.getContext(), rewritten, file);
                } finally {
                    try {
                        rewritten.close();
                    } catch (Throwable e) {
                    }
                }

                // Replaces the original with the rewritten local copy, so later resource walks on
                // this ad see that copy. The copy keeps the original's URL and flags.
                mediaAd.removeResource(downloadable);
                mediaAd.addResource(file);
                // The ad is reported as cached only after the rewritten copy is written and in
                // place.
                this.listener.onCached(mediaAd);
                downloading = false;
            } finally {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }

        return downloading;
    }

    @Override
    public final void onFileReady(Resource file) {
        cacheAd(file.ad);
    }

    @Override
    public final void onAdAvailable(Ad ad) {
        cacheAd(ad);
    }

    @Override
    public final void onAdsListed(Ad ad, Collection ads) {
        new ResourceCleaner().clean(ads);
    }

    @Override
    public final boolean isFullyCached(Ad ad, Orientation orientation) {
        boolean allCached = true;

        // Walks every resource of the ad, ignoring the orientation argument, and stops at the
        // first missing file or missing video metadata.
        Iterator<Resource> i = ad.getResources().iterator();
        while (allCached && i.hasNext()) {
            Resource resource = i.next();
            if (isFileCached(resource)) {
                // A stored video still counts as not cached until its metadata has been saved.
                if (resource.hasFlag("isVideo")) {
                    allCached = VideoMetadataStore.hasMetadata(resource);
                }
            } else {
                allCached = false;
            }
        }

        return allCached;
    }

    @Override
    public final boolean downloadIfMissing(Resource downloadable) {
        boolean downloading;

        try {
            boolean validMetadata;
            MediaAd mediaAd;

            if (downloadable.hasFlag("isVideo")) {
                if (super.downloadIfMissing(downloadable)) {
                    downloading = true;
                } else {
                    // Extraction runs only once per resource; after metadata is saved, later calls
                    // skip straight to returning false.
                    if (!VideoMetadataStore.hasMetadata(downloadable)) {
                        validMetadata = false;

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        String duration, width, height;
                        try {
                            // The retriever reads the stored file from its local path, so this
                            // step needs the download to be complete.
                            retriever.setDataSource(ResourceStorage.getFilePath(AdBuddiz.getContext(), downloadable));

                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        } finally {
                            // Releasing in finally frees the retriever even when setDataSource or
                            // extraction throws.
                            retriever.release();
                        }

                        // All three values are needed. A value that does not parse as a number
                        // throws NumberFormatException, which is rethrown below.
                        if (height != null && width != null && duration != null) {
                            mediaAd = (MediaAd) downloadable.ad;
                            mediaAd.duration = Long.parseLong(duration);
                            mediaAd.width = Integer.parseInt(width);
                            mediaAd.height = Integer.parseInt(height);

                            VideoMetadataStore.saveDuration(downloadable, mediaAd.duration);
                            VideoMetadataStore.saveWidth(downloadable, mediaAd.width);
                            VideoMetadataStore.saveHeight(downloadable, mediaAd.height);

                            this.listener.onCached(mediaAd);

                            validMetadata = true;
                        }

                        // The failure is reported for the ad before throwing, so cacheAd passes
                        // the error to onCacheError.
                        if (!validMetadata) {
                            AdFailureReporter.report(AdBuddiz.getContext(), (MediaAd) downloadable.ad);
                            throw new Exception("Cannot extract metadata information from the " +
                                "video.");
                        }
                    }

                    downloading = false;
                }
            } else {
                // only the ad's main asset is rewritten with its replacements
                downloading = downloadable.type == ResourceType.ASSET
                    && ((MediaAd) downloadable.ad).templateUrl.equals(downloadable.getUrl())
                        ? rewriteAndSave(downloadable) : super.downloadIfMissing(downloadable);
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as IOException unchanged, so cacheAd can catch
            // them as Exception.
            throw sneakyThrow(thrown);
        }

        return downloading;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
