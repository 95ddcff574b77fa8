// Stand-in for the host CAD program's curve: a polyline through its vertices.
package brinetro.object;

import brinetro.math.Vec3;

/**
 * A curve through its vertices, in its own coordinates, open or closed.
 */
public class Curve extends Object3D implements Mesh {
    private final Vec3[] vertices;
    private final float[] smoothness;
    private final int smoothingMethod;
    private final boolean closed;

    /** A curve through the given vertices. */
    public Curve(Vec3[] vertices, float[] smoothness, int smoothingMethod, boolean closed) {
        this.vertices = vertices;
        this.smoothness = smoothness;
        this.smoothingMethod = smoothingMethod;
        this.closed = closed;
    }

    /** True when the curve joins its last vertex back to its first. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Vec3[] getVertexPositions() {
        Vec3[] copies = new Vec3[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            copies[i] = new Vec3(vertices[i]);
        }
        return copies;
    }

    /** A copy of the curve with copies of its points. */
    @Override
    public Curve duplicate() {
        return new Curve(getVertexPositions(), smoothness.clone(), smoothingMethod, closed);
    }
}
