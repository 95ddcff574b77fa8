package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.nio.file.Path;

/**
 * Builds the scenes the tests export: a scene "frame.ads" saved in a folder, bent tubes and ring
 * notches round them.
 */
public class NotchScenes {
    /** A window on an empty scene "frame.ads" saved in folder. */
    public static ADSWindow window(Path folder) {
        Scene scene = new Scene();
        scene.setName("frame.ads");
        scene.setDirectory(folder.toString());
        return new ADSWindow(scene);
    }

    /** Adds a bent tube through corners, diameter 1.5, wall 0.12, bend radius 2. */
    public static ObjectInfo bentTube(ADSWindow window, String name, Vec3... corners) {
        ObjectInfo tube = new ObjectInfo(new ArcObject(corners, 1.5, 0.12, 2), new CoordinateSystem(), name);
        window.addObject(tube, null);
        return tube;
    }

    /** The L tube: corners (0,0,0), (10,0,0), (10,10,0). */
    public static ObjectInfo lTube(ADSWindow window) {
        return bentTube(window, "L tube", new Vec3(0, 0, 0), new Vec3(10, 0, 0), new Vec3(10, 10, 0));
    }

    /**
     * Adds a closed notch of 24 points on a circle of radius 0.75 round centre, in the plane
     * normal to the axis 0 (x), 1 (y) or 2 (z), as the last child of tube.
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

    /** The file the per-tube arc export writes for tube. */
    public static File partFile(Path folder, ObjectInfo tube) {
        return folder.resolve("frame/tubenotches/parts/" + tube.getName() + ".gcode").toFile();
    }
}
