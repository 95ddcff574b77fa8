// Stand-in for the host CAD program's layout mode: every object enabled, placed as in the scene.
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

/**
 * The host's layout mode, where objects can be disabled, moved, reversed and given a cut depth.
 * Here nothing is changed from the scene.
 */
public class LayoutModeling {
    /** Where the object stands in the layout: its scene coordinates. */
    public CoordinateSystem getCoords(ObjectInfo info) {
        return info.getCoords();
    }

    /** True: every object is enabled. */
    public boolean isObjectEnabled(ObjectInfo info) {
        return true;
    }

    /** 0: no path is reversed. */
    public int getReverseOrder(String id) {
        return 0;
    }

    /** 0: every path is cut at depth 0. */
    public double getPolyDepth(ObjectInfo info) {
        return 0;
    }
}
