/*
 * The two kinds of resource an ad can list: MEDIA and ASSET.
 */
package com.purplebrain.adbuddiz.sdk.model.ad.resource;

public enum ResourceType {
    MEDIA,
    ASSET
}
