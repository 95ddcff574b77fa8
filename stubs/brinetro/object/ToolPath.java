// Stand-in for the host CAD program's tool path: a curve cut with a chosen machine tool.
package brinetro.object;

import brinetro.math.Vec3;

import java.util.Vector;

/**
 * A curve that a given machine tool cuts.
 */
public class ToolPath extends Curve {
    private final int machineToolSelection;

    /** A tool path through the given vertices, cut with tool machineToolSelection. */
    public ToolPath(Vec3[] vertices, float[] smoothness, int smoothingMethod, boolean closed, int machineToolSelection) {
        super(vertices, smoothness, smoothingMethod, closed);
        this.machineToolSelection = machineToolSelection;
    }

    /** The number of the tool that cuts this path. */
    public int getMachineToolSelection() {
        return machineToolSelection;
    }

    /** The host computes kerf offsets; the stand-in keeps none, so this is null. */
    public Vector<Vec3> getCachedKerfOffset() {
        return null;
    }
}
