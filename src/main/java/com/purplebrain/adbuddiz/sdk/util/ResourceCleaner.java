/*
 * Prunes the app's files directory: it gathers the storage file name of every resource of the
 * given ads, then deletes each SDK-prefixed file whose name is not among them.
 */
package com.purplebrain.adbuddiz.sdk.util;

import android.content.Context;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.ad.Ad;
import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class ResourceCleaner {
    /** Deletes every stored SDK file that no resource of the listed ads uses. */
    public void clean(Collection ads) {
        Context context = AdBuddiz.getContext();
        Set<String> used = new HashSet<String>();

        // The collection is raw, so each element is cast; a non-Ad element fails before any file
        // is deleted.
        for (Object ad : ads) {
            for (Resource resource : ((Ad) ad).getResources()) {
                used.add(ResourceStorage.getFileName(resource));
            }
        }

        for (String name : context.fileList()) {
            // Files without the prefix are left alone; an empty collection removes every prefixed
            // file.
            if (name.startsWith(ResourceStorage.FILE_PREFIX) && !used.contains(name)) {
                context.deleteFile(name);
            }
        }
    }
}
