package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Base of the tests: a scene "frame.ads" saved in a temporary folder, user.home pointed at another
 * one for the settings, and builders for tubes and settings.
 */
public abstract class NotchScenes {
    @TempDir
    protected Path folder;
    @TempDir
    protected Path home;
    private String savedHome;

    @BeforeEach
    void pointHomeAtTempFolder() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /** A window on an empty scene "frame.ads" saved in the folder. */
    protected ADSWindow window() {
        Scene scene = new Scene();
        scene.setName("frame.ads");
        scene.setDirectory(folder.toString());
        return new ADSWindow(scene);
    }

    /** The L tube: corners (0,0,0), (10,0,0), (10,10,0), 16 + pi long. */
    protected static ObjectInfo lTube(ADSWindow window) {
        return NotchExample.bentTube(window, "L tube", new Vec3(0, 0, 0), new Vec3(10, 0, 0), new Vec3(10, 10, 0));
    }

    /** Writes the settings file with the ads.export_tube_notch_ keys given as name, value ... */
    protected void writeSettings(String... namesAndValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            text.append("ads.export_tube_notch_").append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]).append('\n');
        }
        try {
            Files.createDirectories(settingsFile().getParent());
            Files.writeString(settingsFile(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An exporter on window with the given settings loaded, as the dialog loads them. */
    protected ExportTubeNotchGCode exporter(ADSWindow window, String... namesAndValues) {
        writeSettings(namesAndValues);
        ExportTubeNotchGCode exporter = new ExportTubeNotchGCode(window);
        exporter.load();
        return exporter;
    }

    /** The settings file, ads.properties in the settings folder. */
    protected Path settingsFile() {
        return home.resolve(".ads").resolve("ads.properties");
    }

    /** The text of the file the per-tube arc export writes for tube. */
    protected String partGCode(ObjectInfo tube) throws IOException {
        return Files.readString(folder.resolve("frame/tubenotches/parts/" + tube.getName() + ".gcode"));
    }
}
