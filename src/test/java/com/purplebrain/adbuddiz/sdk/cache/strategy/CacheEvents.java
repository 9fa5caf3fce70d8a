/*
 * Listener for the tests: each callback appends a label to a list, and the two ending callbacks
 * also release a permit that awaitEnd takes, letting the test thread block until a strategy
 * working on other threads has finished.
 */
package com.purplebrain.adbuddiz.sdk.cache.strategy;

import com.purplebrain.adbuddiz.sdk.model.ad.Ad;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Records what a strategy tells its listener; awaitEnd waits for the next onCacheDone or onCacheError. */
public class CacheEvents implements BaseCacheStrategy.CacheListener {
    public final List<String> list = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits; two ends before any wait let two awaitEnd calls return at once.
     */
    private final Semaphore ends = new Semaphore(0);

    public void onCached(Ad ad) {
        list.add("onCached");
    }

    /**
     * Tests compare this text exactly; a null message would read as null.
     */
    public void onCacheError(Ad ad, Exception exception) {
        list.add("onCacheError: " + exception.getMessage());
        ends.release();
    }

    public void onCacheDone(Ad ad) {
        list.add("onCacheDone");
        ends.release();
    }

    public boolean awaitEnd(int seconds) throws InterruptedException {
        return ends.tryAcquire(seconds, TimeUnit.SECONDS);
    }
}
