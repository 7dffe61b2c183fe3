/*
 * Tests CLSAutoUpgrader against JAR files built in a temporary folder. One test checks that the
 * constructor refuses a missing JAR, a signed JAR without autoupgrade.xml and an unsigned JAR with
 * one. Another exports the XML into folders that do not yet exist and starts the installer. A
 * third shows that deleting the exported file stops the upgrade. Every CLSAutoUpgrader writes to a
 * CLSLog whose output lands in an in-memory buffer, so the tests can search the logged text.
 */
package com.calrolia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.util.CLSAutoUpgrader.UpgradeError;
import com.calrolia.util.logging.CLSLog;

class CLSAutoUpgraderTest {
    private static final String XML = "<autoupgrade><version>1.0</version></autoupgrade>";

    @TempDir
    File dir;

    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    /**
     * Auto-flush on the print stream keeps `logged` current, so assertions can search the
     * level-tagged lines that CLSLog writes.
     */
    private final CLSLog log = new CLSLog(new PrintStream(logged, true));

    /**
     * Builds installer-1.0.jar with autoupgrade.xml holding XML and signs it as product Installer
     * version 1.0; the command-line check in the export test relies on this file name.
     */
    private File signedInstaller() throws Exception {
        File jar = TestJars.write(new File(dir, "installer-1.0.jar"), "autoupgrade.xml", XML);
        CLSChecksum.signJAR(jar, "Installer", "1.0");
        return jar;
    }

    @Test
    void constructorRefusesMissingJarJarWithoutXmlAndUnsignedJar() throws Exception {
        // Each bad JAR breaks exactly one requirement: noXml is signed but has no autoupgrade.xml,
        // and unsigned has the XML but was never signed.
        File noXml = TestJars.write(new File(dir, "other-1.0.jar"), "a.txt", "alpha");
        CLSChecksum.signJAR(noXml, "Other", "1.0");
        File unsigned = TestJars.write(new File(dir, "unsigned-1.0.jar"), "autoupgrade.xml", XML);

        assertThrows(IOException.class, () -> new CLSAutoUpgrader(log, new File(dir, "missing.jar")));
        assertThrows(IOException.class, () -> new CLSAutoUpgrader(log, noXml));
        IOException e = assertThrows(IOException.class, () -> new CLSAutoUpgrader(log, unsigned));
        assertTrue(e.getMessage().contains("Unable to set installer JAR file"));
        // Shows that the unsigned JAR got as far as checksum validation and that this failure was
        // logged as an error.
        assertTrue(logged.toString().contains("[ERROR] Unable to validate checksum"));
    }

    @Test
    void exportsXmlIntoNewFolderAndStartsInstaller() throws Exception {
        CLSAutoUpgrader upgrader = new CLSAutoUpgrader(log, signedInstaller());
        // The folders new/folder do not exist yet, so the test also asserts that exportFile
        // creates them.
        File exported = new File(dir, "new/folder/autoupgrade.xml");

        assertTrue(upgrader.exportFile(exported));
        assertEquals(UpgradeError.SUCCESS, upgrader.getLastError());
        // The exported text is trimmed before comparing, so leading or trailing whitespace does
        // not count.
        assertEquals(XML, Files.readString(exported.toPath()).trim());
        assertTrue(upgrader.startUpgrade());
        // The logged command must hold the absolute JAR path after -jar, followed by the absolute
        // path of the exported file.
        assertTrue(logged.toString().contains("-jar " + new File(dir, "installer-1.0.jar").getAbsolutePath()
                + " " + exported.getAbsolutePath()));
    }

    @Test
    void exportedFileGoneStopsUpgrade() throws Exception {
        CLSAutoUpgrader upgrader = new CLSAutoUpgrader(log, signedInstaller());
        File exported = new File(dir, "autoupgrade.xml");
        assertTrue(upgrader.exportFile(exported));
        // Removing the export afterwards must make isReady and startUpgrade both return false.
        Files.delete(exported.toPath());

        assertFalse(upgrader.isReady());
        assertFalse(upgrader.startUpgrade());
    }
}
