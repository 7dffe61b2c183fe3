/*
 * Reads an auto-upgrade XML resource from an installer JAR, checks the JAR with
 * CLSChecksum.verifyJAR, can write the XML to a file, then launches the installer in a separate
 * Java process. The constructor must succeed before anything else, because it loads the XML and
 * sets installerFile. exportFile is optional; once it succeeds, the exported path is passed to the
 * installer. startUpgrade runs only when isReady holds. Each method records its outcome through
 * error(), which stores lastError and returns true only for SUCCESS, so callers get a boolean and
 * can query the cause later.
 */
package com.calrolia.util;

import com.calrolia.util.logging.CLSLog;
import com.calrolia.util.logging.CLSLogHolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class CLSAutoUpgrader extends CLSLogHolder {
    public static final String INSTALLER_JAR_NAME = "CalroliaInstaller.jar";
    public static final String AUTOUPGRADE_RESOURCE_FILE_NAME = "autoupgrade.xml";
    private String autoUpgradeXML = null;

    private File installerFile;
    private File autoUpgradeFile;
    /**
     * Stays null until some step calls error(); getLastError reports null as SUCCESS.
     */
    private UpgradeError lastError;


    /**
     * Class constructor
     * @param log Logger to log all messages
     * @param upgradeJAR Installer JAR file containing the auto-upgrade XML resource
     * @throws IOException If the installer JAR file does not exist or is otherwise unreadable
     */
    public CLSAutoUpgrader(CLSLog log, File upgradeJAR) throws IOException {
        super(log);

        // A null or missing file is rejected before any JarFile is opened.
        if (upgradeJAR == null || !upgradeJAR.exists())
            throw new IOException("Unable to run auto-upgrader with non-existent installer JAR file");

        JarFile jf = new JarFile(upgradeJAR);
        ZipEntry ze = jf.getEntry(AUTOUPGRADE_RESOURCE_FILE_NAME);
        // The JAR is closed here because the finally block below has not been entered yet.
        if (ze == null) {
            jf.close();
            throw new IOException("Unable to locate " + AUTOUPGRADE_RESOURCE_FILE_NAME + " in JAR file: " + upgradeJAR.getAbsolutePath());
        }

        try {
            try (InputStream in = jf.getInputStream(ze)) {
                String xmlContents = CLSStringUtils.readContents(in);

                // An empty resource records INVALID_PARAMETER, and the IllegalArgumentException is
                // then rewrapped as an IOException below.
                if (CLSStringUtils.isStringNullOrEmpty(xmlContents)) {
                    lastError = UpgradeError.INVALID_PARAMETER;
                    throw new IllegalArgumentException("XML contents for auto-upgrade file is null");
                }

                this.autoUpgradeXML = xmlContents;
            }

            // This runs the checksum and extension checks; on failure lastError already holds the
            // specific cause.
            if (!setInstallerJAR(upgradeJAR))
                throw new IOException("Unable to set installer JAR file: " + upgradeJAR.getAbsolutePath());
        } catch (IOException | IllegalArgumentException ioe) {
            // Both exception types are rewrapped, so callers see only IOException, with the inner
            // message appended.
            throw new IOException("Unable to open " + AUTOUPGRADE_RESOURCE_FILE_NAME + " file: " + ioe.getMessage());
        } finally {
            jf.close();
        }
    }


    /**
     * A null argument counts as SUCCESS, so error(null) clears any earlier failure and returns
     * true.
     */
    protected boolean error(UpgradeError errorType) {
        if (errorType == null)
            errorType = UpgradeError.SUCCESS;

        lastError = errorType;
        return lastError == UpgradeError.SUCCESS;
    }

    public boolean exportFile(File autoUpgradeFile) {
        if (this.autoUpgradeXML == null) {
            logDiag("Unable to load auto-upgrade file");
            return error(UpgradeError.RESOURCE_NOT_FOUND);
        }

        // getAbsoluteFile is needed so a bare name such as "a.xml" still has a parent directory; a
        // relative File with no path part has a null parent.
        File dir = autoUpgradeFile.getAbsoluteFile().getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            logError("Unable to create parent directory for auto-upgrade xml file");
            return error(UpgradeError.PERMISSION_DENIED);
        }

        logDump("Auto-upgrade XML:\n" + this.autoUpgradeXML);

        // The XML is written with a trailing line separator. autoUpgradeFile is recorded only
        // after the write, which is what adds the file argument in startUpgrade.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(autoUpgradeFile)))) {
            pw.println(autoUpgradeXML);
            pw.flush();

            this.autoUpgradeFile = autoUpgradeFile;
            logInfo("Wrote auto-upgrade file: " + autoUpgradeFile.getAbsolutePath());
            return error(UpgradeError.SUCCESS);
        } catch (IOException ioe) {
            logError("Unable to write to upgrade file (" + autoUpgradeFile.getAbsolutePath() + "): " + ioe.getMessage());
            return error(UpgradeError.WRITE_FAILED);
        }
    }


    private boolean setInstallerJAR(File installerFile) {
        if (installerFile == null) {
            logError("Installer JAR file was null");
            return error(UpgradeError.RESOURCE_NOT_FOUND);
        }

        try {
            if (!CLSChecksum.verifyJAR(installerFile)) {
                logError("Unable to validate checksum of installer JAR file: " + installerFile.getAbsolutePath());
                return error(UpgradeError.VERIFICATION_FAILED);
            }

            logInfo("Installer JAR file was successfully verified: " + installerFile.getAbsolutePath());
        } catch (IOException ioe) {
            logError(ioe, "Unable to validate checksum, error: " + ioe.getMessage());
            return error(UpgradeError.VERIFICATION_FAILED);
        }


        // Example: "CalroliaInstaller.jar" has no dash, so dash is -1 and the fallback branch
        // runs; it is accepted only because it ends in ".jar".
        String fn = installerFile.getName();
        int dash = fn.lastIndexOf('-');
        int dot = fn.lastIndexOf('.');

        // A dash or dot at index 0 also takes this branch.
        if (dash <= 0 || dot <= 0) {
            logWarn("Unexpected filename for installer JAR, unable to parse product name or version from filename: " + fn);
            if (!fn.toLowerCase().endsWith(".jar")) {
                logError("Invalid installer file, does not have JAR extension: " + installerFile.getAbsolutePath());
                return error(UpgradeError.INVALID_PARAMETER);
            }

            this.installerFile = installerFile;
            return error(UpgradeError.SUCCESS);
        }

        // The text after the last dot is compared case-insensitively, so "x-1.JAR" passes and
        // "x-1.zip" fails.
        String extension = fn.substring(dot + 1);
        if (!extension.equalsIgnoreCase("jar")) {
            logError("Invalid installer file, does not have JAR extension: " + installerFile.getAbsolutePath());
            return error(UpgradeError.INVALID_PARAMETER);
        }

        this.installerFile = installerFile;
        return error(UpgradeError.SUCCESS);
    }


    /**
     * With no exported file, a verified installer is enough. After export, the XML must be
     * present, the exported file readable and the installer still on disk.
     */
    public boolean isReady() {
        return this.installerFile != null && (this.autoUpgradeFile == null ||
                (this.autoUpgradeXML != null && this.autoUpgradeFile.canRead() &&
                    this.installerFile.exists()));
    }

    public UpgradeError getLastError() {
        return lastError == null ? UpgradeError.SUCCESS : lastError;
    }

    /**
     * Start the installer JAR file in a separate Java process, passing the exported auto-upgrade file if there is one.
     * @return A boolean value indicating whether the auto-upgrade process was started successfully
     * @throws IOException If the installer process cannot be started
     */
    public boolean startUpgrade() throws IOException {
        // Returns false without updating lastError.
        if (!isReady())
            return false;

        logInfo("Starting auto-upgrade process");
        // The path points at the running JVM's own launcher, so the installer runs on the same
        // Java installation.
        String javaBinPath = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar +
                (CLSOperatingSystem.getOS().isWindows() ? "java.exe" : "java");

        File javaBin = new File(javaBinPath);
        if (!javaBin.exists()) {
            logError("Unable to perform auto-upgrade, Java binary could not be found at " + javaBin.getAbsolutePath());
            return error(UpgradeError.JAVA_BINARY_NOT_FOUND);
        }

        if (CLSOperatingSystem.getOS().isUnix()) {
            logDiag("Make installer JAR file executable");
            // IOException from chmod propagates out of startUpgrade.
            chmod(installerFile);
        }

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(CLSDefines.INSTALLATION_DIRECTORY);
        Map<String, String> env = pb.environment();
        env.putAll(System.getenv());
        // Adds FINISH_ACTION=delete to the installer process's environment, alongside the current
        // environment.
        env.put("FINISH_ACTION", "delete");

        // The exported XML path is passed as the final argument only after a successful
        // exportFile.
        if (this.autoUpgradeFile != null)
            pb.command(javaBin.getAbsolutePath(), "-jar", installerFile.getAbsolutePath(), this.autoUpgradeFile.getAbsolutePath());
        else
            pb.command(javaBin.getAbsolutePath(), "-jar", installerFile.getAbsolutePath());

        logDiag("Preparing to start auto-upgrade: " + CLSStringUtils.join(" ", pb.command().toArray()));
        // start does not wait for the installer to finish. SUCCESS means only that the process was
        // launched; a launch failure throws IOException.
        pb.start();
        logInfo("Started auto-upgrade process");

        return error(UpgradeError.SUCCESS);
    }

    private void chmod(File f) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("/bin/chmod", "+x", f.getAbsolutePath());

        Process p = pb.start();
        try {
            // Blocks until chmod exits. If interrupted, the child is destroyed and the upgrade
            // still continues.
            p.waitFor();
        } catch (InterruptedException ie) {
            logWarn("Process interrupted while waiting for '/bin/chmod +x " + f.getAbsolutePath() + "' to complete execution");
            p.destroy();
        }

    }

    /**
     * The no-argument constructor supplies a default message. The two-argument form takes the
     * cause first and passes it to the superclass in reverse order.
     */
    public static class ValidationException extends CLSException {
        public ValidationException(Throwable cause, String message) {
            super(message, cause);
        }

        public ValidationException(String message) {
            super(message);
        }

        public ValidationException() {
            super("Unable to verify the authenticity of the upgrade file");
        }
    }


    /**
     * The outcome codes stored through error(); only SUCCESS makes error() return true.
     */
    public enum UpgradeError {
        SUCCESS,
        INVALID_PARAMETER,
        RESOURCE_NOT_FOUND,
        PERMISSION_DENIED,
        WRITE_FAILED,
        EXECUTION_FAILED,
        VERIFICATION_FAILED,
        JAVA_BINARY_NOT_FOUND
    }
}
