// Stand-in for the host CAD program's mirror plane, a curve that the notch code skips.
package brinetro.object;

import brinetro.math.Vec3;

/**
 * A mirror plane drawn as a curve; it is not a notch.
 */
public class MirrorPlaneObject extends Curve {
    /** A mirror plane through the given vertices. */
    public MirrorPlaneObject(Vec3[] vertices, float[] smoothness, int smoothingMethod, boolean closed) {
        super(vertices, smoothness, smoothingMethod, closed);
    }
}
