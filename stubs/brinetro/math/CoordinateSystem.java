// Stand-in for the host CAD program's object coordinate system: a real local-to-world frame.
package brinetro.math;

/**
 * Places an object in the world: its origin, the direction of its local z axis and of its local y
 * (up) axis. Local x is up x z.
 */
public class CoordinateSystem {
    private final Vec3 origin;
    private final Vec3 zDir;
    private final Vec3 upDir;

    /** The world frame: origin 0, z along (0, 0, 1), up along (0, 1, 0). */
    public CoordinateSystem() {
        this(new Vec3(), Vec3.vz(), Vec3.vy());
    }

    /** A frame at origin with its local z along zDir and its local y along upDir. */
    public CoordinateSystem(Vec3 origin, Vec3 zDir, Vec3 upDir) {
        this.origin = new Vec3(origin);
        this.zDir = new Vec3(zDir);
        this.upDir = new Vec3(upDir);
    }

    /** An independent copy. */
    public CoordinateSystem duplicate() {
        return new CoordinateSystem(origin, zDir, upDir);
    }

    /** The direction of the local z axis. */
    public Vec3 getZDirection() {
        return new Vec3(zDir);
    }

    /** The direction of the local y axis. */
    public Vec3 getUpDirection() {
        return new Vec3(upDir);
    }

    /** The transform from local to world coordinates. */
    public Mat4 fromLocal() {
        Vec3 xDir = upDir.cross(zDir);
        double[][] r = {
                {xDir.x, upDir.x, zDir.x},
                {xDir.y, upDir.y, zDir.y},
                {xDir.z, upDir.z, zDir.z}
        };
        return new Mat4(r, new Vec3(origin));
    }
}
