/*
 * Runs the image and video cache strategies under Robolectric against a loopback HTTP server
 * started for each test, checking through recorded request paths, CacheEvents labels, stored files
 * and saved video metadata what each strategy downloads, in which order, what it reports and what
 * it leaves on disk. Each test builds its own ads; the shared pieces are the server, the request
 * log and the single CacheEvents listener that cache attaches to whichever strategy it runs.
 */
package com.purplebrain.adbuddiz.sdk.cache.strategy;

import static android.media.MediaMetadataRetriever.*;
import static com.purplebrain.adbuddiz.sdk.model.Orientation.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.*;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.*;
import com.purplebrain.adbuddiz.sdk.task.DownloadTask;
import com.purplebrain.adbuddiz.sdk.util.*;
import com.purplebrain.adbuddiz.sdk.util.video.VideoMetadataStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class CacheStrategyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Paths in arrival order, appended from server threads while the test thread may read them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * One listener per test, so a second cache call adds its events after the first's.
     */
    private final CacheEvents events = new CacheEvents();
    private final StorageCacheStrategy images = new StorageCacheStrategy();
    private final VideoCacheStrategy videos = new VideoCacheStrategy();
    /**
     * Bound to a port chosen at creation, so add reads the port from the running server.
     */
    private HttpServer server;

    // Serves each path's own name, recording the paths asked for; /truncated breaks off halfway.
    @Before
    public void startServer() throws IOException {
        AdBuddiz.setContext(context);
        // Port 0 asks the system for any free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Length 0 selects chunked transfer, so the client learns the body is complete only
            // from its proper end, which /truncated never sends.
            exchange.sendResponseHeaders(200, 0);
            // The body is the path itself, e.g. /ad-p, so a stored file's content tells which URL
            // filled it.
            exchange.getResponseBody().write(path.getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            // The handler throws instead of closing the exchange, so the chunked body is cut off
            // after the path bytes.
            if (path.equals("/truncated")) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Resources point at this test's server, are downloadable and are appended in call order,
     * which fixes their index in getResources.
     */
    private Resource add(Ad ad, ResourceType type, String path, Orientation orientation, String... flags) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Resource resource = new Resource(ad, type, url, true, orientation, flags);
        ad.addResource(resource);
        return resource;
    }

    /**
     * Index 0 is portrait at /name-p and index 1 landscape at /name-l, whatever the ad's own
     * orientation.
     */
    private Ad imageAd(Orientation orientation, String name) {
        Ad ad = new Ad(orientation);
        add(ad, ResourceType.MEDIA, "/" + name + "-p", PORTRAIT);
        add(ad, ResourceType.MEDIA, "/" + name + "-l", LANDSCAPE);
        return ad;
    }

    // The template comes first: the pass that swaps it for its rewritten copy goes on to the video.
    private MediaAd mediaAd() {
        MediaAd ad = new MediaAd(BOTH);
        // templateUrl is the template resource's full URL, the text the metadata-failure test
        // later looks for in the log.
        ad.templateUrl = add(ad, ResourceType.ASSET, "/template", BOTH).getUrl();
        // Index 1, and the only resource flagged isVideo.
        add(ad, ResourceType.MEDIA, "/video", BOTH, "isVideo");
        // Applied in order, /template becomes /%A%late and then /blate, the text the rewrite test
        // expects.
        ad.replacements.put("temp", "%A%");
        ad.replacements.put("%A%", "b");
        return ad;
    }

    /**
     * Waits at most 10 s for one end event and fails the test if none comes; earlier events stay
     * in events.list.
     */
    private void cache(BaseCacheStrategy strategy, Ad ad) throws InterruptedException {
        strategy.setListener(events);
        strategy.onAdAvailable(ad);
        assertTrue(events.awaitEnd(10));
    }

    @Test
    public void bothOrientationsAreStoredOneAtATimeCurrentFirst() throws Exception {
        cache(images, imageAd(BOTH, "ad"));

        // Exact order and count: portrait is fetched before landscape on the default portrait
        // device, and the ad yields one onCacheDone with no onCached.
        assertEquals(asList("/ad-p", "/ad-l"), requests);
        assertEquals(asList("onCacheDone"), events.list);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDeviceStoresLandscapeFirst() throws Exception {
        cache(images, imageAd(BOTH, "ad"));

        // With the device in landscape the order flips: /ad-l first.
        assertEquals(asList("/ad-l", "/ad-p"), requests);
    }

    @Test
    public void oneOrientationAdStoresOnlyItsOwnAndLaterOnlyMarksItUsed() throws Exception {
        // A LANDSCAPE ad, so only its landscape resource, index 1, is expected to be fetched.
        Ad ad = imageAd(LANDSCAPE, "ad");
        cache(images, ad);
        File file = new File(ResourceStorage.getFilePath(context, ad.getResources().get(1)));
        // Backdates the stored file to time 0 so that a later touch is visible.
        assertTrue(file.setLastModified(0));

        // Second pass on an already stored ad, not awaited: the assertions right after expect its
        // onCacheDone already recorded and no new request.
        images.onAdAvailable(ad);

        assertEquals(asList("/ad-l"), requests);
        assertEquals(asList("onCacheDone", "onCacheDone"), events.list);
        // A time above 0 shows the file was touched again rather than fetched.
        assertTrue(file.lastModified() > 0);
    }

    @Test
    public void imageAdIsFullyCachedOnceThatOrientationIsStored() throws Exception {
        Ad ad = imageAd(PORTRAIT, "ad");
        assertFalse(images.isFullyCached(ad, PORTRAIT));

        cache(images, ad);

        assertTrue(images.isFullyCached(ad, PORTRAIT));
        // A PORTRAIT ad never fetches its landscape file, so that orientation stays uncached.
        assertFalse(images.isFullyCached(ad, LANDSCAPE));
    }

    @Test
    public void onAdsListedDeletesOnlyTheFilesOfUnlistedAds() throws Exception {
        Ad listed = imageAd(PORTRAIT, "listed");
        Ad unlisted = imageAd(PORTRAIT, "unlisted");
        cache(images, listed);
        cache(images, unlisted);
        // A file written by the app itself, with no SDK prefix, which the cleanup must leave
        // alone.
        context.openFileOutput("app-file", 0).close();

        // Only the first ad is listed, so the unlisted ad's stored portrait file is expected gone.
        images.onAdsListed(null, asList(listed));

        assertTrue(images.isFullyCached(listed, PORTRAIT));
        assertFalse(images.isFullyCached(unlisted, PORTRAIT));
        assertTrue(context.getFileStreamPath("app-file").exists());
    }

    @Test
    public void downloadFailingHalfwayLeavesTheResourceNotCached() throws Exception {
        DownloadTask task = new DownloadTask();
        task.resource = add(new Ad(PORTRAIT), ResourceType.MEDIA, "/truncated", PORTRAIT);
        // Records downloaded only if the resource listener fires; the assertion below expects it
        // not to.
        task.listener = resource -> requests.add("downloaded");
        CountDownLatch finished = new CountDownLatch(1);
        // Task listeners fire even after a failure, so the latch counts down either way.
        task.addListener(download -> finished.countDown());

        task.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Only the request is recorded: the read broke off, so the download listener never ran.
        assertEquals(asList("/truncated"), requests);
        // The partly received body must not be found under the resource's name.
        assertFalse(BaseCacheStrategy.isFileCached(task.resource));
    }

    @Test
    public void videoMetadataIsReadAndTheTemplateRewritten() throws Exception {
        MediaAd ad = mediaAd();
        // The video before caching; the list is reshaped by the run.
        Resource video = ad.getResources().get(1);
        // Metadata is registered for the path the video will be stored at, before that file
        // exists.
        String path = ResourceStorage.getFilePath(context, video);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240");

        cache(videos, ad);

        assertEquals(asList("/template", "/video"), requests);
        // Two onCached, then onCacheDone as the end event.
        assertEquals(asList("onCached", "onCached", "onCacheDone"), events.list);
        // Duration is a Long and width and height Integers, so 1500L is needed for equals to
        // match.
        assertEquals(asList(1500L, 320, 240), asList(ad.duration, ad.width, ad.height));
        assertTrue(VideoMetadataStore.hasMetadata(video));
        // After caching, the template resource is gone and a new resource is appended, leaving the
        // original video at index 0 and the rewritten file at index 1.
        Resource rewritten = ad.getResources().get(1);
        assertEquals(asList(video, rewritten), ad.getResources());
        assertTrue(rewritten instanceof LocalResource && rewritten.type == ResourceType.MEDIA);
        // The served /template text after both replacements in order.
        assertEquals("/blate", StreamUtils.readString(ResourceStorage.openStream(context, rewritten)));
    }

    @Test
    public void mediaAdIsFullyCachedWithEveryFileAndTheVideoMetadata() throws Exception {
        MediaAd ad = mediaAd();
        Resource video = ad.getResources().get(1);
        // Stores a one-byte file under the video's name with no server involved.
        ResourceStorage.write(context, new ByteArrayInputStream(new byte[1]), video);
        VideoMetadataStore.saveDuration(video, 1500);
        VideoMetadataStore.saveWidth(video, 320);
        VideoMetadataStore.saveHeight(video, 240);
        // Video and metadata are in place but the template file is not, so the ad must not count
        // as fully cached yet.
        assertFalse(videos.isFullyCached(ad, BOTH));

        // Storing the template, index 0, supplies the last missing piece.
        ResourceStorage.write(context, new ByteArrayInputStream(new byte[1]), ad.getResources().get(0));

        assertTrue(videos.isFullyCached(ad, BOTH));
    }

    @Test
    public void unreadableVideoMetadataIsReportedAndEndsInCacheError() throws Exception {
        // No metadata is registered for the video path, so reading it is expected to fail.
        MediaAd ad = mediaAd();

        cache(videos, ad);

        // The video still arrives, one onCached, and the end event is the error with this exact
        // message.
        assertEquals(asList("onCached", "onCacheError: Cannot extract metadata information from the video."),
            events.list);
        // The stored video is kept although its metadata could not be read.
        assertTrue(BaseCacheStrategy.isFileCached(ad.getResources().get(1)));
        assertFalse(VideoMetadataStore.hasMetadata(ad.getResources().get(1)));
        assertFalse(videos.isFullyCached(ad, BOTH)); // every file is stored, the metadata is not
        // Duration stays null when nothing could be read.
        assertNull(ad.duration);
        // The first log line under the AdBuddiz tag must name the template URL.
        assertTrue(ShadowLog.getLogsForTag("AdBuddiz").get(0).msg.contains(ad.templateUrl));
    }
}
