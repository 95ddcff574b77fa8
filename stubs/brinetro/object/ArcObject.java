// Stand-in for the host CAD program's bent tube: real bend lengths, since the G-code is placed by them.
package brinetro.object;

import brinetro.math.Vec3;

import java.util.Vector;

/**
 * A bent tube. Its vertices are the bend corners of its centre line. A bend of angle t at an inner
 * corner, with radius R, has an arc R*t and takes R*tan(t/2) off each straight beside it; a
 * pie-cut tube has R 0. Springback is not modelled.
 */
public class ArcObject extends Curve {
    private final double tubeDiameter;
    private final double tubeWall;
    private final double bendRadius;

    /** An open tube through the given corners. */
    public ArcObject(Vec3[] corners, double tubeDiameter, double tubeWall, double bendRadius) {
        super(corners, new float[corners.length], 0, false);
        this.tubeDiameter = tubeDiameter;
        this.tubeWall = tubeWall;
        this.bendRadius = bendRadius;
    }

    /** The outer diameter. */
    public double getTubeDiameter() {
        return tubeDiameter;
    }

    /** The wall thickness. */
    public double getTubeWall() {
        return tubeWall;
    }

    /** The centre-line radius of each bend. */
    public double getBendRadius() {
        return bendRadius;
    }

    /** One bend angle per inner corner, in degrees. */
    public Vector<Double> getSegmentBendAngles() {
        double[] bends = cornerBends();
        Vector<Double> angles = new Vector<>();
        for (int k = 1; k < bends.length - 1; k++) {
            angles.addElement(Math.toDegrees(bends[k]));
        }
        return angles;
    }

    /**
     * Three entries per segment k (corner k to corner k+1): half the arc of the bend at corner k
     * (0 at the start), the straight between the bends, and half the arc of the bend at corner
     * k+1 (0 at the end). The springback flag changes nothing.
     */
    public Vector<Double> getArcSegmentLength(boolean radiusSpringback, boolean isPieCut) {
        double r = isPieCut ? 0 : bendRadius;
        Vec3[] corners = getVertexPositions();
        double[] bends = cornerBends();
        Vector<Double> lengths = new Vector<>();
        for (int k = 0; k < corners.length - 1; k++) {
            lengths.addElement(r * bends[k] / 2);
            lengths.addElement(corners[k].distance(corners[k + 1]) - r * Math.tan(bends[k] / 2) - r * Math.tan(bends[k + 1] / 2));
            lengths.addElement(r * bends[k + 1] / 2);
        }
        return lengths;
    }

    /**
     * One entry per segment k: R*tan(t/2) - R*t/2 of the bend at corner k, 0 for the first. The
     * springback flag changes nothing.
     */
    public Vector<Double> getArcSegmentStraightOffsets(boolean radiusSpringback, boolean isPieCut) {
        double r = isPieCut ? 0 : bendRadius;
        double[] bends = cornerBends();
        Vector<Double> offsets = new Vector<>();
        for (int k = 0; k < bends.length - 1; k++) {
            offsets.addElement(r * Math.tan(bends[k] / 2) - r * bends[k] / 2);
        }
        return offsets;
    }

    /** The length of the centre line, straights and arcs. */
    public double getLength(boolean radiusSpringback, boolean isPieCut) {
        double total = 0;
        for (double length : getArcSegmentLength(radiusSpringback, isPieCut)) {
            total += length;
        }
        return total;
    }

    /** A copy of the tube with copies of its corners. */
    @Override
    public ArcObject duplicate() {
        return new ArcObject(getVertexPositions(), tubeDiameter, tubeWall, bendRadius);
    }

    /** The bend angle in radians at each corner, 0 at the two ends. */
    private double[] cornerBends() {
        Vec3[] corners = getVertexPositions();
        double[] bends = new double[corners.length];
        for (int k = 1; k < corners.length - 1; k++) {
            Vec3 in = new Vec3(corners[k]);
            in.subtract(corners[k - 1]);
            Vec3 out = new Vec3(corners[k + 1]);
            out.subtract(corners[k]);
            bends[k] = in.getAngle(out);
        }
        return bends;
    }
}
