package brinetro.curve;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * Merges two notch curves that cut into a cylinder segment.
 */

public class MergeCurves {

	private ADSWindow window = null;
	private Scene scene = null;
	
	/**
	 * Create a merger that adds its curves to the given window
	 */
	public MergeCurves(ADSWindow window) {
		this.window = window;
	} 
	
	/**
	 * Determine if these shapes intersect and collect the segment's
	 * center and end point when they do
	 * @param notchB 
	 * @param notchA 
	 * @param segmentInfo 
	 */
	public void merge(ObjectInfo notchA, ObjectInfo notchB, ObjectInfo segmentInfo) {

		BoundingBox boundsA = notchA.getTranslatedBounds();
		BoundingBox boundsB = notchB.getTranslatedBounds();
		BoundingBox boundsC = segmentInfo.getTranslatedBounds();
		
		// Only overlapping notch bounds are handled; when the bounds are disjoint nothing is
		// collected.
		if (boundsA.intersects(boundsB)) {
			
			System.out.println(" - ");
			
			Vec3 centerA = boundsA.getCenter();
			Vec3 centerB = boundsB.getCenter();
			Vec3 centerC = boundsC.getCenter();

			Vector<Vec3> mergePoints = new Vector<>();
			
			// This is the top center of the segment in world space; see the method below for
			// objects that are not cylinders.
			Vec3 a = getCylendarEndCenterPoint(segmentInfo);
			
			Vector<Vec3> points = new Vector<>();
			
			// The order is kept: the segment center comes first, then the end center point.
			points.addElement(centerC);
			points.addElement(a);
			
		}
		
		
	} 
	
	/**
	 * Get the end center point of a cylinder in world space
	 * 
	 * @param info
	 */
	public Vec3 getCylendarEndCenterPoint(ObjectInfo info) {
		
		
		// This is a local point one unit along y. Anything that is not a Cylinder gets it back
		// untransformed; for a Cylinder it is moved to the top of its vertices, half its height.
		Vec3 translation = new Vec3(0,1,0);
	
		if (info.getObject() instanceof Cylinder) {
			Cylinder cylinder = (Cylinder) info.getObject();
			translation.y = 0;
			for (Vec3 vertex : cylinder.getVertexPositions()) {
				translation.y = Math.max(translation.y, vertex.y);
			}
	
			// Work on copies so the object's own coordinate system is left unchanged.
			CoordinateSystem coords = info.getCoords().duplicate();
			Mat4 t = coords.fromLocal();
			
			// transform the point from local into world space
	        t.transform(translation);
		}
		
	return translation;
	
	}

	
	/**
	 * Add a curve to a parent object as a child 
	 * 
	 * @param points
	 * @param parentObjectInfo, null to not parent
	 * @param id
	 * @param closed
	 * @param type
	 *            , same list as toolbar
	 * @param name, string to name the object
	 * @param undo, a undo class to record the change, null to skip undo recording 
	 */
	public ObjectInfo addCurveFromPoints(Vector<Vec3> points, ObjectInfo parentObjectInfo, int id, boolean closed, int type, String name, UndoRecord undo) {
		
		float[] smooths = new float[points.size()];
		for (int c0 = 0; c0 < points.size(); c0++) {
			smooths[c0] = 0;
		}
		
		Vec3 vertex[] = new Vec3[points.size()];
		for (int c0 = 0; c0 < points.size(); c0++) {
		
			Vec3 point = points.elementAt(c0);
			
			// Each point is copied into a new Vec3, so the curve does not hold the caller's
			// objects.
			vertex[c0] = new Vec3(point);
			
		}
		
		Curve perferationCurve = new Curve(vertex, smooths, 0, closed);
		// The coordinate system sits at the origin, so the vertices keep the positions given.
		CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());

		// Example: id 3 with 5 points and name "_x" gives "Notch 3 5_x". No space is added before
		// the name.
		ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "Notch " + id + " " + points.size() +name);
		if (parentObjectInfo != null) {
			perferationInfo.setParent(parentObjectInfo);
			// The new child goes after the existing children, keeping their order.
			parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
		}
		perferationInfo.setType(type);
		
		window.addObject(perferationInfo, undo);

		// refresh the object tree
		window.updateTree();
		
		return perferationInfo;
		
	}

}
