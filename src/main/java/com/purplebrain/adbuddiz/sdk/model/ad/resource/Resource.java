/*
 * One file an ad needs: its kind, the orientation it serves, the URL it comes from, whether it can
 * be downloaded and string flags queried with hasFlag; every field is fixed at construction.
 */
package com.purplebrain.adbuddiz.sdk.model.ad.resource;

import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;

import java.util.Arrays;

public class Resource {
    public final Ad ad;
    public final ResourceType type;
    public final Orientation orientation;

    private final String url;
    private final boolean downloadable;
    private final String[] flags;

    public Resource(Ad ad, ResourceType type, String url, boolean downloadable,
        Orientation orientation, String... flags) {
        this.ad = ad;
        this.type = type;
        this.url = url;
        this.downloadable = downloadable;
        this.orientation = orientation;
        this.flags = flags;
    }

    public final String getUrl() {
        return url;
    }

    public final boolean isDownloadable() {
        return downloadable;
    }

    public final String[] getFlags() {
        return flags;
    }

    /**
     * With no flags passed the array is empty and every query is false; matching uses String
     * equals, so case must agree.
     */
    public final boolean hasFlag(String flag) {
        return Arrays.asList(flags).contains(flag);
    }
}
