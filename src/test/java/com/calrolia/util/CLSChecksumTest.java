/*
 * Tests CLSChecksum signing and verification on small JARs. Signing must add Product-Name and
 * Product-Version to the manifest and leave entries readable. Verification must fail when an entry
 * changes after signing, when the verification data holds a map of another class, or when the JAR
 * was never signed. Signing a JAR that is already signed must leave its bytes unchanged and leave
 * no .tmp file behind. The tamper tests rewrite entries in place through a zip file system.
 */
package com.calrolia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.commons.codec.binary.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLSChecksumTest {
    @TempDir
    File dir;

    private File signedJar() throws Exception {
        // Two entries, one inside a subfolder, so signing and verification cover nested entry
        // paths.
        File jar = TestJars.write(new File(dir, "app.jar"), "a.txt", "alpha", "data/b.txt", "beta");
        assertTrue(CLSChecksum.signJAR(jar, "Product", "1.0"));
        return jar;
    }

    @Test
    void signedJarVerifiesAndCarriesProductInManifest() throws Exception {
        File jar = signedJar();

        assertTrue(CLSChecksum.verifyJAR(jar));
        try (JarFile jf = new JarFile(jar)) {
            Attributes main = jf.getManifest().getMainAttributes();
            assertEquals("Product", main.getValue("Product-Name"));
            assertEquals("1.0", main.getValue("Product-Version"));
            // Entry contents must still read back as written after signing.
            assertEquals("alpha", new String(jf.getInputStream(jf.getEntry("a.txt")).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    void entryChangedAfterSigningFailsVerification() throws Exception {
        File jar = signedJar();
        // The zip file system edits the JAR in place, and closing it at the end of the try writes
        // the change back.
        try (FileSystem zip = FileSystems.newFileSystem(jar.toPath())) {
            // Only the content of data/b.txt changes, from beta to gamma; the signing data is left
            // as it was.
            Files.write(zip.getPath("data/b.txt"), "gamma".getBytes("UTF-8"));
        }

        assertFalse(CLSChecksum.verifyJAR(jar));
    }

    @Test
    void verificationDataOfAnotherClassIsNotRead() throws Exception {
        File jar = signedJar();
        try (FileSystem zip = FileSystems.newFileSystem(jar.toPath())) {
            Path entry = zip.getPath(CLSChecksum.CALROLIA_VERIFICATION_ENTRY_NAME);
            // The entry is read as Base64 of Java serialization data: an int, then a map object.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(Files.readAllBytes(entry))));
            int magic = in.readInt();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeInt(magic);
                // Writes back the same int and a TreeMap with the same entries, so the map's class
                // is the only change that can make verification fail.
                out.writeObject(new TreeMap<>((Map<?, ?>) in.readObject()));
            }
            Files.write(entry, Base64.encodeBase64(bytes.toByteArray()));
        }

        assertFalse(CLSChecksum.verifyJAR(jar));
    }

    @Test
    void unsignedJarFailsVerification() throws Exception {
        File jar = TestJars.write(new File(dir, "plain.jar"), "a.txt", "alpha");

        // The JAR has a manifest but was never signed, so it has no verification entry.
        assertFalse(CLSChecksum.verifyJAR(jar));
    }

    @Test
    void signingSignedJarLeavesItAsItIs() throws Exception {
        File jar = signedJar();
        byte[] before = Files.readAllBytes(jar.toPath());

        // A second signing with a different name and version still returns true, yet the next line
        // requires the file's bytes to be unchanged.
        assertTrue(CLSChecksum.signJAR(jar, "Other", "2.0"));
        assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
        // No temporary file may remain next to the JAR.
        assertFalse(new File(jar.getAbsolutePath() + ".tmp").exists());
    }
}
