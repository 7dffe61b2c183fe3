package com.calrolia.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The CLSStringUtils class holds string helpers shared by the Calrolia utilities.
 */
public class CLSStringUtils {
    public static boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Read a stream to its end
     * @param in The stream to read, UTF-8 encoded
     * @return The whole contents of the stream
     * @throws IOException If the stream cannot be read
     */
    public static String readContents(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String join(String separator, Object[] items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(items[i]);
        }

        return sb.toString();
    }
}
