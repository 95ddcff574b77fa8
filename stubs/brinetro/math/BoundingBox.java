// Stand-in for the host CAD program's bounding box: a real axis-aligned box.
package brinetro.math;

/**
 * An axis-aligned box.
 */
public class BoundingBox {
    private double minx;
    private double maxx;
    private double miny;
    private double maxy;
    private double minz;
    private double maxz;

    /** The box between the given limits; each pair may come in either order. */
    public BoundingBox(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
        this.minx = Math.min(minx, maxx);
        this.maxx = Math.max(minx, maxx);
        this.miny = Math.min(miny, maxy);
        this.maxy = Math.max(miny, maxy);
        this.minz = Math.min(minz, maxz);
        this.maxz = Math.max(minz, maxz);
    }

    /** Grows every side by m. */
    public void expandMargin(double m) {
        minx -= m;
        maxx += m;
        miny -= m;
        maxy += m;
        minz -= m;
        maxz += m;
    }

    /** True when p lies inside the box or on its edge. */
    public boolean contains(Vec3 p) {
        return p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy && p.z >= minz && p.z <= maxz;
    }

    /** True when the two boxes overlap or touch. */
    public boolean intersects(BoundingBox b) {
        return minx <= b.maxx && b.minx <= maxx && miny <= b.maxy && b.miny <= maxy
                && minz <= b.maxz && b.minz <= maxz;
    }

    /** The centre of the box. */
    public Vec3 getCenter() {
        return new Vec3((minx + maxx) / 2, (miny + maxy) / 2, (minz + maxz) / 2);
    }
}
