// Stand-in for the host CAD program's settings folder, which the host makes at start-up.
package brinetro;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Where the program keeps its settings.
 */
public class FileSystem {
    /** The settings folder, user.home/.ads, made with an empty ads.properties when missing. */
    public static String getSettingsPath() {
        File folder = new File(System.getProperty("user.home"), ".ads");
        try {
            folder.mkdirs();
            new File(folder, "ads.properties").createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return folder.getPath();
    }
}
