package com.purplebrain.adbuddiz.sdk.model.ad.resource;

import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;

/** A file written on the device, such as a rewritten template, rather than downloaded. */
public final class LocalResource extends Resource {
    /**
     * Like any resource, its stored file name comes from its URL alone.
     */
    public LocalResource(Ad ad, ResourceType type, String url, boolean downloadable,
        Orientation orientation, String... flags) {
        super(ad, type, url, downloadable, orientation, flags);
    }
}
