// Stand-in for the host CAD program's transform matrix: a real rotation and translation.
package brinetro.math;

/**
 * An affine transform of points: a 3 x 3 rotation part followed by a translation.
 */
public class Mat4 {
    private final double[][] rotation;
    private final Vec3 translation;

    Mat4(double[][] rotation, Vec3 translation) {
        this.rotation = rotation;
        this.translation = translation;
    }

    /**
     * A right-handed rotation by angle radians about the axis through the origin (Rodrigues'
     * formula). The caller normalises the axis.
     */
    public static Mat4 axisRotation(Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        double x = axis.x;
        double y = axis.y;
        double z = axis.z;
        double[][] r = {
                {c + t * x * x, t * x * y - s * z, t * x * z + s * y},
                {t * x * y + s * z, c + t * y * y, t * y * z - s * x},
                {t * x * z - s * y, t * y * z + s * x, c + t * z * z}
        };
        return new Mat4(r, new Vec3());
    }

    /** Moves the point v in place: rotation, then translation. */
    public void transform(Vec3 v) {
        double nx = rotation[0][0] * v.x + rotation[0][1] * v.y + rotation[0][2] * v.z;
        double ny = rotation[1][0] * v.x + rotation[1][1] * v.y + rotation[1][2] * v.z;
        double nz = rotation[2][0] * v.x + rotation[2][1] * v.y + rotation[2][2] * v.z;
        v.x = nx + translation.x;
        v.y = ny + translation.y;
        v.z = nz + translation.z;
    }
}
