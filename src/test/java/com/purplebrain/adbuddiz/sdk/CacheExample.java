/*
 * Builds ads from system properties and runs the cache strategies on them under Robolectric,
 * printing the events each strategy reports, whether the ad counts as fully cached, the video
 * metadata the media ad picked up and the stored file list before and after pruning. An image ad
 * is made only if a portrait or landscape URL is given; the media ad takes template, video,
 * replace and metadata. Each cache call waits up to 30 seconds for an end event.
 */
package com.purplebrain.adbuddiz.sdk;

import static android.media.MediaMetadataRetriever.*;
import static com.purplebrain.adbuddiz.sdk.model.Orientation.*;

import android.content.Context;

import com.purplebrain.adbuddiz.sdk.cache.strategy.*;
import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.*;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.*;
import com.purplebrain.adbuddiz.sdk.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** The README's example, not a test: caches the ads given as system properties and prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class CacheExample {
    /**
     * Robolectric's application; it is handed to AdBuddiz and its files directory is what gets
     * listed.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // With qualifiers=land the simulated device turns landscape before any strategy reads the
        // orientation.
        if ("land".equals(System.getProperty("qualifiers"))) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        // Sends android.util.Log output, such as failed downloads, to standard output.
        ShadowLog.stream = System.out;
        // Set before any strategy or storage call, since those reach the context through AdBuddiz.
        AdBuddiz.setContext(context);
        String portrait = System.getProperty("portrait");
        String landscape = System.getProperty("landscape");
        if (portrait != null || landscape != null) {
            // Orientation follows the URLs given: only landscape makes LANDSCAPE, only portrait
            // makes PORTRAIT, both make BOTH.
            Ad ad = new Ad(portrait == null ? LANDSCAPE : landscape == null ? PORTRAIT : BOTH);
            // add skips a null URL, so a missing property leaves that orientation with no
            // resource.
            add(ad, ResourceType.MEDIA, portrait, PORTRAIT);
            add(ad, ResourceType.MEDIA, landscape, LANDSCAPE);
            StorageCacheStrategy images = new StorageCacheStrategy();
            cache(images, ad);
            System.out.println("image ad fully cached: portrait " + images.isFullyCached(ad, PORTRAIT)
                + ", landscape " + images.isFullyCached(ad, LANDSCAPE));
        }

        MediaAd ad = new MediaAd(BOTH);
        ad.templateUrl = System.getProperty("template");
        add(ad, ResourceType.ASSET, ad.templateUrl, BOTH);
        Resource video = add(ad, ResourceType.MEDIA, System.getProperty("video"), BOTH, "isVideo");
        // replace holds comma-separated key=value pairs split at the first '=': a=b=c gives key a
        // and value b=c, while parts with no '=', such as the empty default, are skipped.
        for (String pair : System.getProperty("replace", "").split(",")) {
            if (pair.contains("=")) {
                ad.replacements.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // Needs exactly three values, duration in ms then width then height, e.g. 1500,320,240;
        // any other count registers nothing.
        String[] metadata = System.getProperty("metadata", "").split(",");
        int[] keys = { METADATA_KEY_DURATION, METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT };
        // Registered ahead, against the path the video will be stored at, since the file only
        // exists after download.
        for (int i = 0; video != null && metadata.length == 3 && i < 3; i++) {
            // What the device's media framework would read from the stored video.
            ShadowMediaMetadataRetriever.addMetadata(ResourceStorage.getFilePath(context, video), keys[i], metadata[i]);
        }
        List<Ad> listed = new ArrayList<>();
        // With neither template nor video given, the media ad is neither cached nor listed.
        if (!ad.getResources().isEmpty()) {
            listed.add(ad);
            VideoCacheStrategy media = new VideoCacheStrategy();
            cache(media, ad);
            System.out.println("media ad fully cached: " + media.isFullyCached(ad, BOTH) + "; duration "
                + ad.duration + " ms, size " + ad.width + "x" + ad.height);
            for (Resource resource : ad.getResources()) {
                // A LocalResource's stored text is read back; openStream throws if nothing is
                // stored under its name.
                System.out.println("  " + resource.type + " " + resource.getUrl() + (resource instanceof LocalResource
                    ? ", rewritten: " + StreamUtils.readString(ResourceStorage.openStream(context, resource)) : ""));
            }
        }

        System.out.println("stored files: " + Arrays.asList(context.fileList()));
        // Only the media ad, if any, is listed, so the image ad's files are the ones pruning may
        // drop.
        new VideoCacheStrategy().onAdsListed(null, listed);
        System.out.println("after onAdsListed with only the media ad: " + Arrays.asList(context.fileList()));
    }

    /**
     * Appends a downloadable resource to the ad, or adds nothing and returns null for an absent
     * URL.
     */
    private static Resource add(Ad ad, ResourceType type, String url, Orientation orientation, String... flags) {
        if (url == null) {
            return null;
        }
        Resource resource = new Resource(ad, type, url, true, orientation, flags);
        ad.addResource(resource);
        return resource;
    }

    /**
     * Each call uses a fresh CacheEvents, so the printed events belong to this ad alone.
     */
    private static void cache(BaseCacheStrategy strategy, Ad ad) throws InterruptedException {
        CacheEvents events = new CacheEvents();
        strategy.setListener(events);
        strategy.onAdAvailable(ad);
        // False after 30 s without onCacheDone or onCacheError; that outcome is printed rather
        // than thrown.
        boolean ended = events.awaitEnd(30);
        System.out.println(events.list + (ended ? "" : " and no answer after 30 s: a download failed"));
    }
}
