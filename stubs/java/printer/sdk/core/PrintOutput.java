// Shared by the printer SDK stand-ins (no SDK class): appends what they print to
// AppConfig.autodiagBackupDir + "/jalbenor/printer.txt", so a run can read it.
package printer.sdk.core;

import com.ralbevex.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;

public class PrintOutput {

    public static File file() {
        return new File(AppConfig.autodiagBackupDir + "/jalbenor/printer.txt");
    }

    public static synchronized boolean append(byte[] data) {
        File f = file();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean append(String text) {
        return append(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
