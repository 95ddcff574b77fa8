// Stand-in for the host CAD program's 3D vector: real arithmetic, since the G-code is computed through it.
package brinetro.math;

/**
 * A point or direction in space, with the feed rate and comment of the G-code move that reaches it.
 */
public class Vec3 {
    public double x;
    public double y;
    public double z;
    /** Feed rate of the move to this point, 0 when not set. */
    public double f;
    /** Note carried with the point into the G-code, null when not set. */
    public String comment;

    /** The origin. */
    public Vec3() {
    }

    /** The point (x, y, z). */
    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The point (x, y, z) reached at feed rate f. */
    public Vec3(double x, double y, double z, double f) {
        this(x, y, z);
        this.f = f;
    }

    /** A copy of v's position; its feed rate and comment are not copied. */
    public Vec3(Vec3 v) {
        this(v.x, v.y, v.z);
    }

    /** Adds v to this vector. */
    public void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    /** Subtracts v from this vector. */
    public void subtract(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /** Multiplies this vector by s. */
    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    /** Makes this vector one unit long; a zero vector stays zero. */
    public void normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            scale(1.0 / length);
        }
    }

    /** The cross product this x v. */
    public Vec3 cross(Vec3 v) {
        return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /** The distance between the two points. */
    public double distance(Vec3 v) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The point halfway between the two points. */
    public Vec3 midPoint(Vec3 v) {
        return new Vec3((x + v.x) / 2, (y + v.y) / 2, (z + v.z) / 2);
    }

    /** The angle between the two vectors in radians, 0 to pi. */
    public double getAngle(Vec3 v) {
        double lengths = Math.sqrt(x * x + y * y + z * z) * Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        double cos = (x * v.x + y * v.y + z * v.z) / lengths;
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /**
     * The angle at b between a - b and c - b in degrees, so three points on a line give 180. NaN
     * when a side has zero length.
     */
    public static double getAngle(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ba = new Vec3(a);
        ba.subtract(b);
        Vec3 bc = new Vec3(c);
        bc.subtract(b);
        if (ba.distance(new Vec3()) == 0 || bc.distance(new Vec3()) == 0) {
            return Double.NaN;
        }
        return Math.toDegrees(ba.getAngle(bc));
    }

    /** The unit y vector (0, 1, 0). */
    public static Vec3 vy() {
        return new Vec3(0, 1, 0);
    }

    /** The unit z vector (0, 0, 1). */
    public static Vec3 vz() {
        return new Vec3(0, 0, 1);
    }
}
