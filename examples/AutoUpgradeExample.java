import com.calrolia.util.CLSAutoUpgrader;
import com.calrolia.util.logging.CLSLog;

import java.io.File;

/**
 * Exports the auto-upgrade file of a signed installer JAR and starts the installer.
 * Usage: java -cp target/calrolia-util.jar examples/AutoUpgradeExample.java INSTALLER_JAR EXPORT_FILE
 */
public class AutoUpgradeExample {
    public static void main(String[] args) throws Exception {
        CLSLog log = new CLSLog(System.out);
        CLSAutoUpgrader upgrader = new CLSAutoUpgrader(log, new File(args[0]));
        upgrader.exportFile(new File(args[1]));
        upgrader.startUpgrade();
        System.out.println("Last error: " + upgrader.getLastError());
    }
}
