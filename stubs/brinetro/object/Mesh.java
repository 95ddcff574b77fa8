// Stand-in for the host CAD program's vertex-list interface.
package brinetro.object;

import brinetro.math.Vec3;

/**
 * Geometry made of vertices.
 */
public interface Mesh {
    /** The vertices in the object's own coordinates: a new array of new copies every call. */
    Vec3[] getVertexPositions();
}
