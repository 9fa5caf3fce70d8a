/*
 * Reads a stream to its end as UTF-8 text, 4096 chars at a time; the caller keeps ownership and
 * must close it.
 */
package com.purplebrain.adbuddiz.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {
    public static String readString(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;

        // Only -1 means end of stream; any shorter count is appended as is.
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }

        return text.toString();
    }
}
