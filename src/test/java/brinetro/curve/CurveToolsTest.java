package brinetro.curve;

import brinetro.ADSWindow;
import brinetro.NotchExample;
import brinetro.NotchScenes;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The curve tools: perforating a notch and adding notch curves to a tube.
 */
class CurveToolsTest extends NotchScenes {
    private static List<String> childNames(ObjectInfo info) {
        return Arrays.stream(info.getChildren()).map(ObjectInfo::getName).toList();
    }

    @Test
    void perforateSplitsANotchOnABentTubeIntoFourCuts() {
        ADSWindow window = window();
        ObjectInfo tube = lTube(window);
        ObjectInfo notch = NotchExample.ringNotch(window, tube, "Notch 1", new Vec3(5, 0, 0), 0);
        ObjectInfo straight = NotchExample.straightTube(window);
        ObjectInfo straightNotch = NotchExample.ringNotch(window, straight, "Notch 2", new Vec3(5, 0, 0), 0);

        new PerforateNotch(window).perforate(notch);
        new PerforateNotch(window).perforate(straightNotch);

        assertEquals(List.of("Cut_4", "Cut_3", "Cut_2", "Cut_1", "Notch 1"), childNames(tube));
        assertFalse(notch.isVisible());
        assertEquals(List.of("Notch 2"), childNames(straight));
        assertTrue(straightNotch.isVisible());
        assertEquals(8, window.getScene().getObjects().size());
    }

    @Test
    void mergeCurvesAddsNotchCurvesAndFindsTheCylinderEnd() {
        ADSWindow window = window();
        ObjectInfo straight = NotchExample.straightTube(window);
        NotchExample.ringNotch(window, straight, "Notch 1", new Vec3(5, 0, 0), 0);
        MergeCurves merger = new MergeCurves(window);
        Vector<Vec3> points = new Vector<>(List.of(new Vec3(1, 0, 0), new Vec3(2, 0, 0), new Vec3(3, 0, 0),
                new Vec3(4, 0, 0), new Vec3(5, 0, 0)));

        ObjectInfo added = merger.addCurveFromPoints(points, straight, 3, false, 0, "_x", null);

        assertEquals(List.of("Notch 1", "Notch 3 5_x"), childNames(straight));
        assertSame(added, window.getScene().getObjects().lastElement());
        Vec3 end = merger.getCylendarEndCenterPoint(straight);
        assertEquals(List.of(20.0, 0.0, 0.0), List.of(end.x, end.y, end.z));
        Vec3 notCylinder = merger.getCylendarEndCenterPoint(added);
        assertEquals(List.of(0.0, 1.0, 0.0), List.of(notCylinder.x, notCylinder.y, notCylinder.z));
    }
}
