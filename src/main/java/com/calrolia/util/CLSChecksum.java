package com.calrolia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;

/**
 * The CLSChecksum class signs and verifies distributable JAR files by storing an
 * MD5 checksum of the JAR entries in a Calrolia verification entry.
 */
public class CLSChecksum {
    public static final String CALROLIA_VERIFICATION_ENTRY_NAME = "META-INF/LSDIST.pvf";
    public static final String MANIFEST_ENTRY_NAME = "META-INF/MANIFEST.MF";
    private static final int CALROLIA_VERIFICATION_MAGIC = 306885682;
    private static final String CALROLIA_CHECKSUM_SECRET = "CHECKSUM_SECRET_PLACEHOLDER";

    private static final String KEY_VERSION = "version";
    private static final String KEY_ENCODED_VALUE = "encoded";
    private static final String KEY_PRODUCT_NAME = "product";
    private static final String KEY_CHECKSUM = "checksum";

    /**
     * Sign and verify a JAR file
     * @param args Command-line arguments to use for checksum. Ordered by: JAR file, product name, version
     */
    public static void main(String[] args) {
        File selectedFile;
        String productName, version;

        if (args.length < 3) {
            JFileChooser jfc = new JFileChooser();
            jfc.setDialogTitle("Open Distributable JAR File");
            jfc.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar");
                }

                @Override
                public String getDescription() {
                    return "Calrolia Distributable Installer JAR";
                }
            });

            int option = jfc.showOpenDialog(null);
            if (option == JFileChooser.CANCEL_OPTION) {
                System.out.println("User opted to cancel selection of the JAR file. Exiting");
                System.exit(0);
            }
            selectedFile = jfc.getSelectedFile();
            productName = "CalroliaConnectJava";
            version = "2.0.15.0";
        } else {
            selectedFile = new File(args[0]);
            productName = args[1];
            version = args[2];
        }

        try {
            System.out.println("Signing JAR file: " + selectedFile.getAbsolutePath());
            if (CLSChecksum.signJAR(selectedFile, productName, version)) {
                System.out.println("Signed JAR file, " + productName + ": " + version);

                if (CLSChecksum.verifyJAR(selectedFile)) {
                    System.out.println("JAR is verified");
                    System.exit(0);
                }

                System.err.println("Unable to verify JAR");
            } else {
                System.err.println("Unable to sign JAR file");
            }
        } catch (Exception e) {
            System.err.println("Exception while verifying JAR file");
            e.printStackTrace();
        }

        System.exit(1);
    }

    /**
     * Sign a JAR file
     * <p>
     * The JAR file generated will consist of the contents of the inputJarFile, the META-INF/MANIFEST.MF,
     * and META-INF/LSDIST.pvf (the secret, Calrolia verification file).
     * </p>
     * @param inputJarFile The file that should be signed.
     * @param productName The official product name
     * @param version The full version string
     * @return A boolean value on whether the signJAR file was successful. If the JAR file was already signed, it returns true and does nothing.
     * @throws Exception If an error occurred during re-write
     */
    public static boolean signJAR(File inputJarFile, String productName, String version) throws NoSuchAlgorithmException,
            IOException, Exception {
        /** Buffer is where data is stored between the reading and writing process */
        byte[] buf = new byte[8096];

        File tempFile = new File(inputJarFile.getAbsolutePath() + ".tmp");
        Manifest manifest = createJarManifest(inputJarFile, productName, version);

        try (JarInputStream jin = new JarInputStream(new FileInputStream(inputJarFile))) {
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(tempFile), manifest)) {
                JarEntry entry = jin.getNextJarEntry();
                /** Reference the MD5 Digest instance used to create the hash (used for generating the hash later on) */
                MessageDigest digest = MessageDigest.getInstance("MD5");

                while (entry != null) {
                    /** If the JAR contains the LSDIST.pvf file, we should
                     * stop processing because the jar already appears to be
                     * signed by Calrolia.
                     */
                    if (entry.getName().equalsIgnoreCase(CALROLIA_VERIFICATION_ENTRY_NAME)) {
                        System.out.println("JAR file was already signed, leaving file as is");
                        out.close();
                        Files.delete(tempFile.toPath());
                        return true;
                    }

                    /** Ignore the manifest file, since we write our own */
                    if (!entry.getName().equalsIgnoreCase(MANIFEST_ENTRY_NAME)) {
                        int read;
                        JarEntry je = new JarEntry(entry.getName());

                        out.putNextEntry(je);
                        while ((read = jin.read(buf, 0, buf.length)) > 0) {
                            digest.update(buf, 0, read);
                            out.write(buf, 0, read);
                        }
                    }

                    entry = jin.getNextJarEntry();
                }

                Map<String, Object> verData = new HashMap<>();
                if (!CLSStringUtils.isStringNullOrEmpty(version))
                    verData.put(KEY_VERSION, version);
                if (!CLSStringUtils.isStringNullOrEmpty(productName))
                    verData.put(KEY_PRODUCT_NAME, productName);

                /** Encode Calrolia digest */
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(CALROLIA_CHECKSUM_SECRET.getBytes());
                byte[] hash = md.digest();
                verData.put(KEY_ENCODED_VALUE, encodeBase64(hash));

                /** Encode JAR Digest */
                byte[] md5Hash = digest.digest();
                String checksum = encodeBase64(md5Hash);
                verData.put(KEY_CHECKSUM, checksum);

                /** Write LSDIST.pvf to file */
                ByteArrayOutputStream verOut = new ByteArrayOutputStream();
                try (ObjectOutputStream objOut = new ObjectOutputStream(new BufferedOutputStream(verOut))) {
                    objOut.writeInt(CALROLIA_VERIFICATION_MAGIC);
                    objOut.writeObject(verData);
                    objOut.flush();
                }

                byte[] verBytes = Base64.encodeBase64(verOut.toByteArray());

                JarEntry verEntry = new JarEntry(CALROLIA_VERIFICATION_ENTRY_NAME);
                out.putNextEntry(verEntry);
                out.write(verBytes, 0, verBytes.length);
                out.closeEntry();

            }
        } catch (Exception e) {
            Files.deleteIfExists(tempFile.toPath());
            throw e;
        }

        Files.delete(inputJarFile.toPath());
        Files.move(tempFile.toPath(), inputJarFile.toPath());

        return true;
    }

    public static boolean verifyJAR(File jarFile) throws IOException {
        try (JarFile jf = new JarFile(jarFile)) {
            MessageDigest digest = null;

            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException("Unable to verify JAR file because the MD5 algorithm is unavailable", nsae);
            }

            Enumeration<JarEntry> entries = jf.entries();
            byte buf[] = new byte[4096];
            Map verData = null;

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();

                if (name.equalsIgnoreCase(CALROLIA_VERIFICATION_ENTRY_NAME)) {
                    try (BufferedInputStream in = new BufferedInputStream(jf.getInputStream(entry))) {
                        int read;
                        /** Contains the base-64 encoded, serialized verification data */
                        ByteArrayOutputStream bufRead = new ByteArrayOutputStream();

                        while ((read = in.read(buf, 0, buf.length)) > 0)
                            bufRead.write(buf, 0, read);
                        bufRead.flush();

                        byte[] verBase64Bytes = bufRead.toByteArray();
                        byte[] verBytes = Base64.decodeBase64(verBase64Bytes);

                        try {
                            /** Deserialize the value contained in the LSDIST.pvf file */
                            ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(verBytes));
                            /** Read only the map of strings that signJAR writes */
                            objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                                    "java.util.HashMap;java.util.Map$Entry;java.lang.String;!*"));
                            int magic = objIn.readInt();

                            if (magic != CALROLIA_VERIFICATION_MAGIC)
                                return false;

                            verData = (Map) objIn.readObject();
                        } catch (IOException | ClassNotFoundException e) {
                            // Fall-through to return false
                        }
                        continue;
                    }
                }

                if (name.equalsIgnoreCase(MANIFEST_ENTRY_NAME)) {
                    continue;
                }

                try (BufferedInputStream in = new BufferedInputStream(jf.getInputStream(entry))) {
                    int read;

                    while ((read = in.read(buf, 0, buf.length)) > 0) {
                        digest.update(buf, 0, read);
                    }
                }
            }

            if (verData == null)
                return false;

            /** Generate MD5 Hash for the JAR file */
            byte[] md5Hash = digest.digest();
            String checksum = encodeBase64(md5Hash);

            /** The encoded value must match the MD5 hash of the checksum secret */
            String encodedValue = (String) verData.get(KEY_ENCODED_VALUE);
            if (encodedValue == null)
                return false;

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(CALROLIA_CHECKSUM_SECRET.getBytes());
                byte[] hash = md.digest();

                if (!encodedValue.equals(encodeBase64(hash)))
                    return false;
            } catch (NoSuchAlgorithmException nsae) {
                return false;
            }

            /** Get the checksum generated by the CLSChecksum.signJAR(File,String,String) method */
            String verChecksum = (String) verData.get(KEY_CHECKSUM);
            if (verChecksum == null)
                return false;

            /** Compare the checksum of the file in LSDIST.pvf against the generated MD5 hash of the JAR file. JAR is valid if
             * both match.
             */
            if (!verChecksum.equals(checksum))
                return false;

            return true;
        }
    }

    private static Manifest createJarManifest(File inputJarFile, String productName, String version) throws Exception {
        try (JarInputStream jin = new JarInputStream(new FileInputStream(inputJarFile))) {
            Manifest originalManifest = jin.getManifest();
            if (originalManifest == null) {
                JarEntry entry = jin.getNextJarEntry();

                while (entry != null) {
                    if (entry.getName().equalsIgnoreCase(MANIFEST_ENTRY_NAME)) {
                        originalManifest = new Manifest();
                        byte[] buffer = new byte[8192];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                        int n;

                        while ((n = jin.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, n);
                        }

                        originalManifest.read(new ByteArrayInputStream(baos.toByteArray()));
                    }

                    entry = jin.getNextJarEntry();
                }
            }

            if (originalManifest == null) {
                originalManifest = new Manifest();
                originalManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            }

            Manifest manifest = new Manifest(originalManifest);
            /** Update manifest */
            manifest.getMainAttributes().put(new Attributes.Name("Created-By"), "Calrolia Corporation");
            manifest.getMainAttributes().put(new Attributes.Name("Java-Required-Version"), CLSDefines.JAVA_VERSION_1_7.toString());
            manifest.getMainAttributes().put(new Attributes.Name("Java-Build-Version"), CLSDefines.JAVA_VERSION.toString());
            manifest.getMainAttributes().put(new Attributes.Name("Product-Name"), productName);
            manifest.getMainAttributes().put(new Attributes.Name("Product-Version"), version);
            return manifest;
        }
    }

    private static String encodeBase64(byte[] bin) {
        try {
            return new String(Base64.encodeBase64(bin), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }
}
