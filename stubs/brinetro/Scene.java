// Stand-in for the host CAD program's scene: its objects, the file it is saved as, and two number helpers.
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * The objects of one drawing, in inches, and the file it is saved as.
 */
public class Scene {
    private final Vector<ObjectInfo> objects = new Vector<>();
    private String name;
    private String directory;

    /** Sets the file name, e.g. "frame.ads". */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets the folder the scene is saved in. */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /** The file name, null until saved. */
    public String getName() {
        return name;
    }

    /** The folder the scene is saved in. */
    public String getDirectory() {
        return directory;
    }

    /** The objects in order, in a new Vector. */
    public Vector<ObjectInfo> getObjects() {
        return new Vector<>(objects);
    }

    /** Adds an object at the end. */
    public void addObject(ObjectInfo info, UndoRecord undo) {
        objects.addElement(info);
    }

    /** Adds geometry placed at coords under the given name. */
    public void addObject(Object3D object, CoordinateSystem coords, String name, UndoRecord undo) {
        addObject(new ObjectInfo(object, coords, name), undo);
    }

    /** The indices of the selected objects; nothing is selected here. */
    public int[] getSelection() {
        return new int[0];
    }

    /** Inches per scene unit: 1, scenes here are drawn in inches. */
    public double getScale() {
        return 1;
    }

    /** The direction of (x, y) from the +x axis, counter-clockwise, in degrees 0 to under 360. */
    public double getAngle(double x, double y) {
        double angle = Math.toDegrees(Math.atan2(y, x));
        if (angle < 0) {
            angle += 360;
        }
        return (angle >= 360) ? 0 : angle;
    }

    /** Rounds to three decimals. */
    public double roundThree(double value) {
        return Math.round(value * 1000) / 1000.0;
    }
}
