/*
 * Runs PerforateNotch and MergeCurves on scenes built through NotchScenes, and checks the results
 * by the names and order of a tube's children, their visibility, the scene's object count and the
 * points of the curves made. Perforating is expected to split a notch on a bent tube into four
 * two-point cuts and hide the notch, and to leave a notch on a straight cylinder unchanged.
 */
package brinetro.curve;

import brinetro.ADSWindow;
import brinetro.NotchExample;
import brinetro.NotchScenes;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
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

        // The cuts come before the notch, Cut_4 first, and the perforated notch itself is hidden.
        assertEquals(List.of("Cut_4", "Cut_3", "Cut_2", "Cut_1", "Notch 1"), childNames(tube));
        assertFalse(notch.isVisible());
        assertEquals(List.of("Notch 2"), childNames(straight));
        assertTrue(straightNotch.isVisible());
        // The scene holds 8 objects: the L tube, its notch and four cuts, plus the straight tube
        // and its notch, so the cuts are added to the scene too.
        assertEquals(8, window.getScene().getObjects().size());

        // A small 16-sided notch: no point is split off, and every corner is sharp enough to move
        // each quarter's start forward, the last one past the end of its cut.
        ObjectInfo smallTube = lTube(window);
        Vec3[] corners = new Vec3[16];
        for (int i = 0; i < corners.length; i++) {
            double a = 2 * Math.PI * i / corners.length;
            corners[i] = new Vec3(5, 0.25 * Math.cos(a), 0.25 * Math.sin(a));
        }
        ObjectInfo small = new ObjectInfo(new Curve(corners, new float[16], 0, true), new CoordinateSystem(), "Small");
        small.setParent(smallTube);
        smallTube.addChild(small, 0);
        new PerforateNotch(window).perforate(small);
        assertEquals(List.of("Cut_4", "Cut_3", "Cut_2", "Cut_1", "Small"), childNames(smallTube));
        // Children run Cut_4 to Cut_1, so Cut_4 starts at corner 0 and Cut_1 at corner 3 of the
        // 16.
        int[] firstCorners = {0, 11, 7, 3};
        for (int i = 0; i < 4; i++) {
            Vec3[] cut = ((Curve) smallTube.getChildren()[i].getObject()).getVertexPositions();
            assertEquals(2, cut.length);
            assertEquals(0, corners[firstCorners[i]].distance(cut[0]), 1e-9);
        }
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

        // The new curve is appended after the existing notch, named "Notch 3 5_x", and is also the
        // scene's last object.
        assertEquals(List.of("Notch 1", "Notch 3 5_x"), childNames(straight));
        assertSame(added, window.getScene().getObjects().lastElement());
        Vec3 end = merger.getCylendarEndCenterPoint(straight);
        // The straight tube lies along x from 0 to 20, and its end centre comes back as (20, 0,
        // 0); for the added curve, which is not a cylinder, the result is (0, 1, 0).
        assertEquals(List.of(20.0, 0.0, 0.0), List.of(end.x, end.y, end.z));
        Vec3 notCylinder = merger.getCylendarEndCenterPoint(added);
        assertEquals(List.of(0.0, 1.0, 0.0), List.of(notCylinder.x, notCylinder.y, notCylinder.z));
    }
}
