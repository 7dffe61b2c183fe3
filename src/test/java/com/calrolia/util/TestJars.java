/*
 * Builds JAR files for the tests. write takes a target file and a list that alternates entry names
 * and texts. It writes a manifest with only Manifest-Version 1.0, then each text as a UTF-8 entry,
 * and returns the same file.
 */
package com.calrolia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Writes small JAR files for the tests. */
class TestJars {
    /**
     * @param namesAndContents Entry names, each followed by its text
     */
    static File write(File file, String... namesAndContents) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The JAR is complete only once try-with-resources closes the stream.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            // An odd-length list throws ArrayIndexOutOfBoundsException when reading
            // namesAndContents[i + 1].
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new JarEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
