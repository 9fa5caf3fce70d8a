package com.purplebrain.adbuddiz.sdk.util;

import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;

import java.util.ArrayList;
import java.util.List;

public final class AdResources {
    /** The ad's first resource for that orientation, or null when it has none. */
    public static Resource getResource(Ad ad, Orientation orientation) {
        List<Resource> resources = getResources(ad, orientation);
        // Earliest added wins.
        return resources.isEmpty() ? null : resources.get(0);
    }

    /** The ad's resources whose orientation is the given one or BOTH. */
    public static List<Resource> getResources(Ad ad, Orientation orientation) {
        List<Resource> resources = new ArrayList<Resource>();

        for (Resource resource : ad.getResources()) {
            // BOTH matches any request, but asking for BOTH returns only BOTH resources: resources
            // P, L, B give [P, B] for PORTRAIT and [B] for BOTH.
            if (resource.orientation == orientation || resource.orientation == Orientation.BOTH) {
                resources.add(resource);
            }
        }

        return resources;
    }
}
