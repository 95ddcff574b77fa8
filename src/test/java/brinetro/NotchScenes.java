package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.nio.file.Path;

/**
 * Builds the scenes the tests export: a scene "frame.ads" saved in a folder, and bent tubes in
 * it.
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

    /** The file the per-tube arc export writes for tube. */
    public static File partFile(Path folder, ObjectInfo tube) {
        return folder.resolve("frame/tubenotches/parts/" + tube.getName() + ".gcode").toFile();
    }
}
