package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

import java.util.Comparator;
import java.util.Vector;

/**
 * Sets the order the CNC cuts an object's features in.
 */
public class OrderFeatures {
    /**
     * Numbers the tube's visible curve children 1, 2, 3 ... by the distance of their centre from
     * the tube's first corner, nearest first.
     */
    public void orderArcTube(ObjectInfo tube) {
        Vec3 start = ((Mesh) tube.getObject()).getVertexPositions()[0];
        Mat4 fromLocal = tube.getCoords().fromLocal();
        fromLocal.transform(start);
        Vector<ObjectInfo> features = new Vector<>();
        for (ObjectInfo child : tube.getChildren()) {
            if ((child.getObject() instanceof Curve) && !(child.getObject() instanceof MirrorPlaneObject) && child.isVisible()) {
                features.addElement(child);
            }
        }
        features.sort(Comparator.comparingDouble((ObjectInfo child) -> child.getTranslatedBounds().getCenter().distance(start)));
        for (int i = 0; i < features.size(); i++) {
            features.elementAt(i).setCncPolyOrder(i + 1);
        }
    }
}
