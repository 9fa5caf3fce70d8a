/*
 * An ad that also carries a template URL, text replacements for that template, and a video
 * duration and size, each null until something fills it in.
 */
package com.purplebrain.adbuddiz.sdk.model.ad;

import com.purplebrain.adbuddiz.sdk.model.Orientation;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaAd extends Ad {
    public String templateUrl = null;

    // Applied to the template in insertion order.
    public final Map<String, String> replacements = new LinkedHashMap<String, String>();

    public Long duration = null;
    public Integer width = null;
    public Integer height = null;

    public MediaAd(Orientation orientation) {
        super(orientation);
    }
}
