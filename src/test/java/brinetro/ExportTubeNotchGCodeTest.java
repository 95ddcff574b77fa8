/*
 * Runs the tube notch G-code exports on scenes built through NotchScenes and checks what they
 * write as plain text: where each file lands, header lines such as total and section length, and
 * the X of each notch's cut moves. Helpers split the G-code at each "; Notch Polygon" marker and
 * collect the X of every cut move, so a notch's distance along the unrolled tube can be compared
 * within 0.01. Other tests call the unroll and subdivide methods directly on hand-made paths, and
 * check that settings load into the output and save back beside keys the exporter does not own.
 */
package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tube notch exports, run as the host runs them on a saved scene.
 */
class ExportTubeNotchGCodeTest extends NotchScenes {
    /**
     * Only G1 lines whose feed word is followed by a comment starting "; -" count as cut moves;
     * MULTILINE lets ^ match at each line start, and group 1 is the X value, possibly negative.
     */
    private static final Pattern CUT_X = Pattern.compile("^G1 X(-?[0-9.]+) .* F[0-9.]+; -", Pattern.MULTILINE);

    /** The X of every cut move of each notch polygon in a G-code text. */
    private static List<List<Double>> cutXByNotch(String gcode) {
        List<List<Double>> notches = new ArrayList<>();
        // Element 0 is the header text before the first marker, so the loop starts at 1; each
        // later element holds one polygon's lines up to the next marker.
        String[] polygons = gcode.split("; Notch Polygon");
        for (int p = 1; p < polygons.length; p++) {
            List<Double> xs = new ArrayList<>();
            Matcher m = CUT_X.matcher(polygons[p]);
            while (m.find()) {
                xs.add(Double.parseDouble(m.group(1)));
            }
            notches.add(xs);
        }
        return notches;
    }

    /** Checks that every notch polygon has cut moves, all at the expected X. */
    private static void assertNotchesAt(String gcode, double... expectedX) {
        List<List<Double>> notches = cutXByNotch(gcode);
        // The whole G-code is the failure message, so a wrong polygon count shows the file.
        assertEquals(expectedX.length, notches.size(), gcode);
        for (int n = 0; n < expectedX.length; n++) {
            // An empty list would let the inner loop pass with nothing checked, so each notch must
            // have at least one cut move.
            assertFalse(notches.get(n).isEmpty());
            for (double x : notches.get(n)) {
                assertEquals(expectedX[n], x, 0.01, "notch " + (n + 1));
            }
        }
    }

    /** Points on a circle of radius 0.75 round the x axis at the given angles, as the unroll reads them. */
    private static Vector<Vec3> pathAt(double... degrees) {
        Vector<Vec3> path = new Vector<>();
        for (double d : degrees) {
            // X is fixed at 1, y is 0.75 sin d and z is 0.75 cos d, so 0 degrees is at +z and 90
            // at +y; for example, 330 gives y = -0.375 and z about 0.6495.
            path.addElement(new Vec3(1, 0.75 * Math.sin(Math.toRadians(d)), 0.75 * Math.cos(Math.toRadians(d))));
        }
        return path;
    }

    private static List<String> comments(Vector<Vec3> points) {
        List<String> comments = new ArrayList<>();
        // Comments are kept in point order, so indexOf gives a marker's position in the unrolled
        // path.
        points.forEach(p -> comments.add(p.comment));
        return comments;
    }

    @Test
    void arcExportWritesOneFilePerTubeWithNotchesAtTheirDistanceAlongIt() throws IOException {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);
        NotchExample.ringNotch(window, tube, "Notch 2", new Vec3(10, 5, 0), 1);

        new ExportTubeNotchGCode(window).exportArcTubeGCode(5.5, true, -1);

        String gcode = partGCode(tube);
        // 16 + pi is 19.14159..., written to three places.
        assertTrue(gcode.contains("; Total Length: 19.142\""), gcode);
        // On the L tube with bend radius 2, the first leg is straight for 8 before the quarter
        // bend of length pi, so Notch 1 at x = 5 sits at 5 and Notch 2 at y = 5 sits at 8 + pi + 3
        // = 11 + pi.
        assertNotchesAt(gcode, 5, 11 + Math.PI);
    }

    @Test
    void nestedExportWritesOneFilePerMaterialWithTubesLongestFirst() throws IOException {
        ADSWindow window = window();
        ObjectInfo shorter = NotchExample.bentTube(window, "Short tube", new Vec3(0, 20, 0), new Vec3(12, 20, 0));
        NotchExample.ringNotch(window, shorter, "Notch S", new Vec3(3, 20, 0), 0);
        ObjectInfo longer = lTube(window);
        NotchExample.ringNotch(window, longer, "Notch L", new Vec3(5, 0, 0), 0);
        ObjectInfo other = NotchExample.bentTube(window, "Other tube", new Vec3(0, 40, 0), new Vec3(10, 40, 0));
        NotchExample.ringNotch(window, other, "Notch O", new Vec3(4, 40, 0), 0);
        // Materials 0 and 1 are expected in separate files: the 1.75 file holds both material-0
        // tubes, and the 1.5 file is only checked for existence.
        shorter.setPhysicalMaterialId(0);
        longer.setPhysicalMaterialId(0);
        other.setPhysicalMaterialId(1);

        new ExportTubeNotchGCode(window).exportArcTubeGCodeNested(5.5);

        Path parts = folder.resolve("frame/tubenesting/parts");
        assertTrue(Files.exists(parts.resolve("frame_DOM_1.5_0.12.gcode")));
        String gcode = Files.readString(parts.resolve("frame_DOM_1.75_0.12.gcode"));
        // The section length is both tubes, 16 + pi and 12, plus 6, rounded to three places like
        // the header; the trailing space stops a longer number from matching.
        assertTrue(gcode.contains("; Section: 1 Length: " + Math.round((16 + Math.PI + 12 + 6) * 1000) / 1000.0 + " "), gcode);
        assertFalse(gcode.contains("; Section: 2"));
        assertFalse(gcode.contains("Other tube"));
        int longPart = gcode.indexOf("; Part: L tube");
        int shortPart = gcode.indexOf("; Part: Short tube");
        // The short tube was added to the scene first, so the L tube coming first shows the
        // longest-first order, not the scene order.
        assertTrue(longPart >= 0 && longPart < shortPart);
        assertTrue(gcode.indexOf("M0 S120") > shortPart);
        assertNotchesAt(gcode.substring(longPart, shortPart), 5);
        // X runs on across the section: the short tube's notch, 3 along it, lands after the whole
        // L tube at 16 + pi + 3.
        assertNotchesAt(gcode.substring(shortPart), 16 + Math.PI + 3);
    }

    @Test
    void straightTubeExportWritesNotchFileBesideTheScene() throws IOException {
        ADSWindow window = window();
        ObjectInfo tube = NotchExample.straightTube(window);
        NotchExample.ringNotch(window, tube, "Notch", new Vec3(5, 0, 0), 0);

        new ExportTubeNotchGCode(window).exportTubeGCode(5.5);

        String gcode = Files.readString(folder.resolve("frame.ads_notch/Straight tube.gcode"));
        assertTrue(gcode.contains("; Tube Notcher"));
        assertTrue(gcode.contains("\nG1 X") && gcode.contains("\nM4;") && gcode.contains("\nM5;"), gcode);
        // The layout data folder takes the scene's file name; a folder named from a null name must
        // not appear.
        assertTrue(Files.isDirectory(folder.resolve("frame.ads_layout_data")));
        assertFalse(Files.exists(folder.resolve("null_layout_data")));
    }

    @Test
    void settingsAreLoadedIntoTheExportAndSavedBackWithOtherKeys() throws IOException {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);
        Files.createDirectories(settingsFile().getParent());
        Files.writeString(settingsFile(), "other.key=kept\n");

        new ExportTubeNotchGCode(window).save();
        // A save before any load leaves the file exactly as written, foreign key and line ending
        // included.
        assertEquals("other.key=kept\n", Files.readString(settingsFile()));

        Files.writeString(settingsFile(), "other.key=kept\nads.export_tube_notch_feed_rate=37\n"
                + "ads.export_tube_notch_enable_code=M7\n");
        ExportTubeNotchGCode exporter = new ExportTubeNotchGCode(window);
        exporter.load();
        exporter.exportArcTubeGCode(5.5, true, -1);
        String gcode = partGCode(tube);
        // The feed rate 37 comes out as 37.0, and the enable code M7 replaces the one the output
        // would otherwise use.
        assertTrue(gcode.contains(" F37.0; -") && gcode.contains("M7 P500; enable start"), gcode);

        exporter.save();
        Properties saved = new Properties();
        saved.load(Files.newBufferedReader(settingsFile()));
        assertEquals("kept", saved.getProperty("other.key"));
        assertEquals("37", saved.getProperty("ads.export_tube_notch_feed_rate"));
        // 15 entries in total: the kept foreign key plus every key the exporter saves.
        assertEquals(15, saved.size());
    }

    @Test
    void debugMarkupAddsCurvesAndTheUnrolledNotchesAreReturned() {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);
        NotchExample.ringNotch(window, tube, "Notch 2", new Vec3(10, 5, 0), 1);

        HashMap<ObjectInfo, Vector<ExportTubeNotchGCode.UnrolledNotch>> unrolled =
                exporter(window, "debug", "true").exportArcTubeGCode(5.5, true, -1);

        assertTrue(window.getScene().getObjects().stream().anyMatch(o -> o.getName().startsWith("Debug ")));
        // The map holds one entry for the single tube, keyed by an object with the tube's id, with
        // its notches in child order.
        assertEquals(1, unrolled.size());
        ObjectInfo key = unrolled.keySet().iterator().next();
        assertEquals(tube.getId(), key.getId());
        assertEquals(List.of("Notch 1", "Notch 2"), unrolled.get(key).stream().map(n -> n.notch.getName()).toList());
    }

    @Test
    void widthRangesHandleTheSeamCrossingAndTheStripWidth() {
        ExportTubeNotchGCode exporter = new ExportTubeNotchGCode(window());
        Vector<Vec3> path = pathAt(300, 330, 350, 10, 30, 60);
        double[] unwrapped = {300, 330, 350, 370, 390, 420};

        Vector<Vec3> flat = exporter.unrollAlignedNotch360(path, 5.5, 0.75, 0, "t", false);
        // The 360 unroll marks the seam crossing between 350 and 10 degrees as BEFORE_SEAM,
        // RAISE_FOR_SEAM, TRAVERSE_SEAM, and keeps every z inside the 5.5 strip.
        int raise = comments(flat).indexOf("RAISE_FOR_SEAM");
        assertEquals("BEFORE_SEAM", flat.get(raise - 1).comment);
        assertEquals("TRAVERSE_SEAM", flat.get(raise + 1).comment);
        assertTrue(flat.stream().allMatch(p -> p.z >= 0 && p.z <= 5.5));

        Vector<Vec3> span = exporter.unrollAlignedNotchSpan(path, 5.5, 0.75, 0, 540, "t", false);
        assertFalse(comments(span).contains("RAISE_FOR_SEAM") || comments(span).contains("TRAVERSE_SEAM"));
        for (int i = 0; i < path.size(); i++) {
            // The span unroll does not wrap at the seam: 10 degrees is taken as 370, so z is 370 /
            // 360 * 5.5, about 5.653, past the strip width.
            assertEquals(unwrapped[i] / 360 * 5.5, span.get(i).z, 1e-9);
        }

        // The 720 path starts with a raised and a lowered copy of the first point.
        Vector<Vec3> turns = exporter.unrollAlignedNotch720(path, 5.5, 0.75, 0, "t", false);
        for (int i = 1; i < path.size(); i++) {
            // The 720 unroll also keeps the unwrapped angle, so 60 degrees becomes 420 / 360 *
            // 5.5, about 6.417.
            assertEquals(unwrapped[i] / 360 * 5.5, turns.get(i + 1).z, 1e-9);
        }

        exporter = exporter(window(), "width_is_circumference", "true");
        span = exporter.unrollAlignedNotchSpan(path, 5.5, 0.75, 0, 540, "t", false);
        // With width_is_circumference the strip width is 2 pi times 0.75, about 4.712, instead of
        // 5.5, so 300 degrees maps to about 3.927.
        assertEquals(300.0 / 360 * 2 * Math.PI * 0.75, span.get(0).z, 1e-9);
    }

    @Test
    void blankFeedRateStopsTheExportAndAnUnsavedSceneWritesNoFile() throws IOException {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);

        ExportTubeNotchGCode blankFeed = exporter(window, "feed_rate", "");
        // A blank feed rate raises NumberFormatException out of the export instead of being
        // skipped or defaulted.
        assertThrows(NumberFormatException.class, () -> blankFeed.exportArcTubeGCode(5.5, true, -1));

        window.getScene().setName(null);
        new ExportTubeNotchGCode(window).exportArcTubeGCode(5.5, true, -1);
        // Files.walk is closed by the try block; no .gcode may appear anywhere under the folder
        // once the scene has no name.
        try (Stream<Path> files = Files.walk(folder)) {
            assertFalse(files.anyMatch(p -> p.toString().endsWith(".gcode")));
        }
    }

    @Test
    void subdivideSplitsLongCutsOnceButNotLiftsOrSeamMoves() {
        ExportTubeNotchGCode exporter = new ExportTubeNotchGCode(window());
        ExportTubeNotchGCode.UnrolledNotch notch = exporter.new UnrolledNotch();
        Vec3 traverse = new Vec3(8, 0.5, 3);
        traverse.comment = "TRAVERSE_SEAM";
        notch.points.addAll(List.of(new Vec3(0, 0, 0), new Vec3(4, 0, 0), new Vec3(4, 0.5, 3), traverse));
        Vector<ExportTubeNotchGCode.UnrolledNotch> notches = new Vector<>(List.of(notch));

        exporter.subdivideUnrolledPolygons(notches, 1);

        // With limit 1 the 4-long cut from x 0 to 4 gains a single midpoint at 2, not three
        // points; the move up to (4, 0.5, 3) and the TRAVERSE_SEAM move to x 8 stay whole.
        assertEquals(List.of(0.0, 2.0, 4.0, 4.0, 8.0), notch.points.stream().map(p -> p.x).toList());
    }

    @Test
    void pieCutTubeHasNoBendArcs() throws IOException {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        tube.setType(ObjectType.PIE_CUT_TUBE);
        NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);

        new ExportTubeNotchGCode(window).exportArcTubeGCode(5.5, true, -1);

        // A pie cut tube counts only its two 10-long legs, 20.0, instead of 16 + pi with the bend.
        assertTrue(partGCode(tube).contains("; Total Length: 20.0\""));
    }
}
