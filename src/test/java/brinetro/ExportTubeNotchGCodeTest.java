package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tube notch exports, run as the host runs them on a saved scene.
 */
class ExportTubeNotchGCodeTest {
    private static final Pattern CUT_X = Pattern.compile("^G1 X(-?[0-9.]+) .* F[0-9.]+; -", Pattern.MULTILINE);

    @TempDir
    Path folder;
    @TempDir
    Path home;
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

    /** The X of every cut move of each notch polygon in a G-code text. */
    static List<List<Double>> cutXByNotch(String gcode) {
        List<List<Double>> notches = new ArrayList<>();
        for (String polygon : gcode.split("; Notch Polygon")) {
            List<Double> xs = new ArrayList<>();
            Matcher m = CUT_X.matcher(polygon);
            while (m.find()) {
                xs.add(Double.parseDouble(m.group(1)));
            }
            if (!notches.isEmpty() || polygon.contains("G1 X")) {
                notches.add(xs);
            }
        }
        return notches;
    }

    @Test
    void arcExportWritesOneFilePerTubeWithNotchesAtTheirDistanceAlongIt() throws IOException {
        ADSWindow window = NotchScenes.window(folder);
        ObjectInfo tube = NotchScenes.lTube(window);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);
        NotchExample.ringNotch(window, tube, "Notch 2", new Vec3(10, 5, 0), 1);

        new ExportTubeNotchGCode(window).exportArcTubeGCode(5.5, true, -1);

        String gcode = Files.readString(NotchScenes.partFile(folder, tube).toPath());
        assertTrue(gcode.contains("; Total Length: 19.142\""), gcode);
        List<List<Double>> notches = cutXByNotch(gcode);
        assertEquals(2, notches.size());
        double[] expected = {5, 11 + Math.PI};
        for (int n = 0; n < 2; n++) {
            assertFalse(notches.get(n).isEmpty());
            for (double x : notches.get(n)) {
                assertEquals(expected[n], x, 0.01, "notch " + (n + 1));
            }
        }
    }
}
