// Stand-in for the host CAD program's cylinder: a straight tube along its local y axis.
package brinetro.object;

import brinetro.math.Vec3;

/**
 * A cylinder centred on the origin with its axis along local y.
 */
public class Cylinder extends Object3D implements Mesh {
    private static final int SIDES = 16;
    private final double height;
    private final double radius;

    /** A cylinder of the given height and radius. */
    public Cylinder(double height, double radius) {
        this.height = height;
        this.radius = radius;
    }

    /** The two end circles, 16 points each. */
    @Override
    public Vec3[] getVertexPositions() {
        Vec3[] points = new Vec3[SIDES * 2];
        for (int i = 0; i < SIDES; i++) {
            double a = 2 * Math.PI * i / SIDES;
            points[i] = new Vec3(radius * Math.cos(a), -height / 2, radius * Math.sin(a));
            points[i + SIDES] = new Vec3(radius * Math.cos(a), height / 2, radius * Math.sin(a));
        }
        return points;
    }

    @Override
    public Cylinder duplicate() {
        return new Cylinder(height, radius);
    }
}
