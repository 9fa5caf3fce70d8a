/*
 * An ad's target orientation plus the list of resources it needs, which callers change through
 * addResource and removeResource or through the list itself.
 */
package com.purplebrain.adbuddiz.sdk.model.ad;

import com.purplebrain.adbuddiz.sdk.model.Orientation;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ad {
    private final Orientation orientation;

    // Copy-on-write: a caching pass may swap a resource while it iterates over the list.
    private final List<Resource> resources = new CopyOnWriteArrayList<Resource>();

    public Ad(Orientation orientation) {
        this.orientation = orientation;
    }

    public final Orientation getOrientation() {
        return orientation;
    }

    /**
     * Hands out the live list, not a copy, so changes made through it reach the ad.
     */
    public final List<Resource> getResources() {
        return resources;
    }

    public final void addResource(Resource resource) {
        resources.add(resource);
    }

    /**
     * Removes the first equal element; Resource keeps Object's equals, so only that very instance
     * matches.
     */
    public final void removeResource(Resource resource) {
        resources.remove(resource);
    }
}
