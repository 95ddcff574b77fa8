// Stand-in for the host CAD program's menu: builds an example scene and runs one tube-notch command on it.
package brinetro;

import brinetro.curve.MergeCurves;
import brinetro.curve.PerforateNotch;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.util.Vector;

/**
 * Plays the host's part: {@code NotchExample <command> <folder>} builds the scene "example.ads"
 * saved in folder, a bent tube with two ring notches and a straight tube with one, and runs the
 * command: arc, tube, perforate or merge.
 */
public class NotchExample {
    /** Builds the example scene and runs the command given. */
    public static void main(String[] args) {
        if (args.length != 2) {
            usage();
            return;
        }
        new File(args[1]).mkdirs();
        Scene scene = new Scene();
        scene.setName("example.ads");
        scene.setDirectory(args[1]);
        ADSWindow window = new ADSWindow(scene);

        ObjectInfo bentTube = bentTube(window, "Bent tube", new Vec3(0, 0, 0), new Vec3(10, 0, 0), new Vec3(10, 10, 0));
        bentTube.setPhysicalMaterialId(0);
        ObjectInfo notch1 = ringNotch(window, bentTube, "Notch 1", new Vec3(5, 0, 0), 0);
        ObjectInfo notch2 = ringNotch(window, bentTube, "Notch 2", new Vec3(10, 5, 0), 1);

        ObjectInfo straightTube = straightTube(window);
        ringNotch(window, straightTube, "Notch 3", new Vec3(5, 0, 0), 0);

        switch (args[0]) {
            case "arc":
                new ExportTubeNotchGCode(window, true);
                break;
            case "tube":
                new ExportTubeNotchGCode(window, false);
                break;
            case "perforate":
                new PerforateNotch(window).perforate(notch1);
                for (ObjectInfo child : bentTube.getChildren()) {
                    System.out.println(child.getName() + ": " + (child.isVisible() ? "visible" : "hidden"));
                }
                break;
            case "merge":
                MergeCurves merger = new MergeCurves(window);
                merger.merge(notch1, notch2, straightTube);
                System.out.println("merge(Notch 1, Notch 2, Straight tube): returns nothing, adds nothing");
                Vec3 end = merger.getCylendarEndCenterPoint(straightTube);
                System.out.println("getCylendarEndCenterPoint(Straight tube): (" + end.x + ", " + end.y + ", " + end.z + ")");
                Vector<Vec3> points = new Vector<>();
                points.addElement(new Vec3(2, 0.75, 0));
                points.addElement(new Vec3(3, 0, 0.75));
                points.addElement(new Vec3(4, -0.75, 0));
                points.addElement(new Vec3(3, 0, -0.75));
                ObjectInfo added = merger.addCurveFromPoints(points, straightTube, 4, true, 0, "_x", null);
                ObjectInfo[] children = straightTube.getChildren();
                System.out.println("addCurveFromPoints: added \"" + added.getName() + "\", child "
                        + children.length + " of " + children.length + " under Straight tube");
                break;
            default:
                usage();
        }
    }

    /** Adds a bent tube through corners, diameter 1.5, wall 0.12, bend radius 2. */
    public static ObjectInfo bentTube(ADSWindow window, String name, Vec3... corners) {
        ObjectInfo tube = new ObjectInfo(new ArcObject(corners, 1.5, 0.12, 2), new CoordinateSystem(), name);
        window.addObject(tube, null);
        return tube;
    }

    /** Adds "Straight tube", a cylinder 20 long of radius 0.75 lying along x from 0 to 20. */
    public static ObjectInfo straightTube(ADSWindow window) {
        // The cylinder's axis, local y, is turned onto world x.
        CoordinateSystem alongX = new CoordinateSystem(new Vec3(10, 0, 0), Vec3.vz(), new Vec3(1, 0, 0));
        ObjectInfo tube = new ObjectInfo(new Cylinder(20, 0.75), alongX, "Straight tube");
        window.addObject(tube, null);
        return tube;
    }

    /**
     * Adds a closed notch of 24 points on a circle of radius 0.75 round centre, in the plane
     * normal to axis 0 (x), 1 (y) or 2 (z), as the tube's last child.
     */
    public static ObjectInfo ringNotch(ADSWindow window, ObjectInfo tube, String name, Vec3 centre, int axis) {
        Vec3[] points = new Vec3[24];
        for (int i = 0; i < points.length; i++) {
            double a = 2 * Math.PI * i / points.length;
            double[] p = {centre.x, centre.y, centre.z};
            p[(axis + 1) % 3] += 0.75 * Math.cos(a);
            p[(axis + 2) % 3] += 0.75 * Math.sin(a);
            points[i] = new Vec3(p[0], p[1], p[2]);
        }
        ObjectInfo notch = new ObjectInfo(new Curve(points, new float[points.length], 0, true), new CoordinateSystem(), name);
        notch.setParent(tube);
        tube.addChild(notch, tube.getChildren().length);
        window.addObject(notch, null);
        return notch;
    }

    private static void usage() {
        System.out.println("Usage: NotchExample <arc|tube|perforate|merge> <folder>");
    }
}
