package com.purplebrain.adbuddiz.sdk.util;

import android.content.Context;

import com.purplebrain.adbuddiz.sdk.model.ad.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** The ad files, stored in the app's private files directory. */
public final class ResourceStorage {
    /** Marks the SDK's files among the app's own. */
    public static final String FILE_PREFIX = "adbuddiz_";

    /** Derived from the URL alone, so resources that share a URL share a file. */
    public static String getFileName(Resource resource) {
        // A name-based UUID of the UTF-8 URL: the same URL gives the same name on every run.
        return FILE_PREFIX + UUID.nameUUIDFromBytes(resource.getUrl().getBytes(StandardCharsets.UTF_8));
    }

    /** A temporary file takes the final name once complete: a failed write leaves no file. */
    public static void write(Context context, InputStream is, Resource resource) throws IOException {
        // Started in the cache directory, outside fileList, so the cleaner never meets a
        // half-written file.
        File part = File.createTempFile(FILE_PREFIX, null, context.getCacheDir());

        try {
            // REPLACE_EXISTING is required: createTempFile already made the empty file, which a
            // plain copy refuses to overwrite.
            Files.copy(is, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), context.getFileStreamPath(getFileName(resource)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // On success nothing remains here to delete; on failure this removes the partial copy.
            part.delete();
        }
    }

    public static InputStream openStream(Context context, Resource resource) throws IOException {
        return context.openFileInput(getFileName(resource));
    }

    public static String getFilePath(Context context, Resource resource) {
        return context.getFileStreamPath(getFileName(resource)).getAbsolutePath();
    }

    public static void markUsed(Context context, Resource resource) {
        context.getFileStreamPath(getFileName(resource)).setLastModified(System.currentTimeMillis());
    }
}
