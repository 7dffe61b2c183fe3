/*
 * Stand-in for the installer that CLSAutoUpgrader starts: the real installer is another program
 * and is not rebuilt here. It installs nothing; it records what it was started with (its arguments,
 * the text of the auto-upgrade file named by its first argument, and FINISH_ACTION) into
 * installer-record.txt in its working folder, since its caller never reads its output.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InstallerStandIn {
    public static void main(String[] args) throws IOException {
        StringBuilder record = new StringBuilder();
        record.append("arguments: ").append(String.join(" ", args)).append('\n');
        record.append("FINISH_ACTION=").append(System.getenv("FINISH_ACTION")).append('\n');
        if (args.length > 0) {
            Path autoUpgradeFile = Paths.get(args[0]);
            record.append("auto-upgrade file: ").append(autoUpgradeFile.toAbsolutePath()).append('\n');
            record.append(new String(Files.readAllBytes(autoUpgradeFile), StandardCharsets.UTF_8));
        }

        Files.write(Paths.get("installer-record.txt"), record.toString().getBytes(StandardCharsets.UTF_8));
    }
}
