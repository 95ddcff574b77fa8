package brinetro.curve;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * Splits a notch curve on an arc into four cut curves, starting each cut
 * near a quarter mark of the notch outline.
 */

public class PerforateNotch {

	private ADSWindow window = null;
	private Scene scene = null;
	
	/**
	 * Perferate a notch object into a series of cut curves based on the tubular shape it will 
	 * be wrapping around 
	 */
	public PerforateNotch(ADSWindow window) {
		this.window = window;
	} 
	
	/**
	 * Cut the notch to the curve
	 * 
	 * @param info
	 */
	public void perforate(ObjectInfo info) {

		
		// the parent arc for this notch
		ObjectInfo parentInfo = info.getParent();
		
		// verify its an arc 
		if (parentInfo != null && parentInfo.getObject() instanceof ArcObject && info.getObject() instanceof Curve) {

			ArcObject parentArcObj = (ArcObject) parentInfo.getObject();
			
			Curve notchCurve = (Curve) info.getObject();
			
			
			LayoutModeling layout = new LayoutModeling();
			
			// get the curve verts
			Vec3[] verts = notchCurve.getVertexPositions();
			
			CoordinateSystem cs = layout.getCoords(info);

			Mat4 fromLocal = cs.duplicate().fromLocal();

			// transform the vertices into world space
			Vector<Vec3> translatedPoints = new Vector();
			for (int c0 = 0; c0 < verts.length - 0; c0++) {

				Vec3 vertex = verts[c0];

				// The transform is applied to the vertex object itself, and its return value is
				// not used.
				fromLocal.transform(vertex);

				translatedPoints.add(vertex);
			}

			// close the loop by repeating the first vertex
			if (verts.length > 1) {
				
				// This is the same object as the first element, not a copy. The reference check
				// below relies on that to find and drop the closing point.
				Vec3 first = verts[0];
				
				translatedPoints.add(first);

			}
			
			// This fallback is used when the arc has no positive wall thickness. Either way the
			// limit is positive, so the split loop ends.
			double maxSegLength = 1;
			
			// use the tube wall thickness as the max segment length if the arc object has one
			if (parentArcObj.getTubeWall() >0 ) {
				
				maxSegLength = parentArcObj.getTubeWall();
				
			}
			
			// split any segment longer than maxSegLength at its midpoint
			int c0 = 1;
			while (c0 < translatedPoints.size()) {
			
				Vec3 start = translatedPoints.elementAt(c0-1);
				Vec3 end = translatedPoints.elementAt(c0);

				Vec3 mid;
				double distance = start.distance(end);
				
				
				// Keep halving toward start until the piece is short enough. Example: a length of
				// 5 with a max of 1 inserts midpoints at 2.5, 1.25 and 0.625 from start. The outer
				// loop then revisits the longer pieces left behind.
				while( distance > maxSegLength) {
											
					mid = start.midPoint(end);
					
					translatedPoints.insertElementAt(mid, c0);
					
					distance = start.distance(mid);

					start = translatedPoints.elementAt(c0-1);
					end = translatedPoints.elementAt(c0);
										
				}
				
				c0++;
				
				
			}
			
			// remove the duplicated closing point
			 if (translatedPoints.size() > 1 &&
					 translatedPoints.elementAt(0) == translatedPoints.elementAt(translatedPoints.size()-1)) {
				 
				 translatedPoints.removeElementAt(translatedPoints.size()-1);
				 
			 }
			
			Vector<Double> pointAngles = new Vector();
			
			// get the angles for each point 
			for (int c1 = 0; c1 < translatedPoints.size(); c1++) {
				
				// Neighbors wrap around, so the first and last points are scored as part of a
				// closed loop.
				Vec3 prevPoint = null;
				if (c1 == 0) {
					prevPoint = translatedPoints.elementAt(translatedPoints.size()-1);
				} else {
					prevPoint = translatedPoints.elementAt(c1 - 1);
				}
				
				Vec3 currPoint = translatedPoints.elementAt(c1);
				Vec3 nextPoint = null;
				
				if (c1 == translatedPoints.size()-1) {
					nextPoint = translatedPoints.elementAt(0);
				} else {
					nextPoint = translatedPoints.elementAt(c1 + 1);
				}
				
				double angle = Vec3.getAngle(prevPoint, currPoint, nextPoint);
				
				// A NaN angle becomes 180, which scores 0 after the flip below.
				if (Double.isNaN(angle)) {
					angle = 180;
				}
				
				// The score is 180 minus the angle, so 180 gives 0 and smaller angles give higher
				// scores.
				angle = 180 - angle;
				
				pointAngles.addElement(angle);
				
			}
			
			// make the angles a moving average 
			Vector<Double> avgPointAngles = movingAverage(pointAngles,3);

			for (int c1 = 0; c1 < avgPointAngles.size(); c1++) {
				avgPointAngles.elementAt(c1).doubleValue();
			}
			
			if (translatedPoints.size() > 7) {

				// divide into 4 groups 

				int size = translatedPoints.size() / 4;
				
				int startLeft = 0; 
				int startTop = size; 
				int startRight = 2*size; 
				int startBottom = 3*size; 
				
				// move each start forward past sharp angles, up to three quarters of a group
				int searchMax = (int) (size*0.75);
				
				// The search stops at the first point whose averaged score is 10 or less.
				while (avgPointAngles.elementAt(startLeft) > 10 && searchMax > 0) { 
					startLeft++;
					searchMax -= 1;
				}

				// reset search max 
				searchMax = (int) (size*0.75);
				while (avgPointAngles.elementAt(startTop) > 10 && searchMax > 0) { 
					startTop++;
					searchMax -= 1;
				}

				// reset search max 
				searchMax = (int) (size*0.75);
				while (avgPointAngles.elementAt(startRight) > 10 && searchMax > 0) { 
					startRight++;
					searchMax -= 1;
				}

				// reset search max 
				searchMax = (int) (size*0.75);
				while (avgPointAngles.elementAt(startBottom) > 10 && searchMax > 0) { 
					startBottom++;
					searchMax -= 1;
				}


				// create 4 cut curves, each from one start point to just before the next; a start
				// moved past that end adds no points here
				
				Vector<Vec3> cutSegmentLeft = new Vector(translatedPoints.subList(startLeft, Math.max(startLeft, startTop-2)));
				addCurve(window, cutSegmentLeft, "Cut_1", parentInfo);

				Vector<Vec3> cutSegmentTop = new Vector(translatedPoints.subList(startTop, Math.max(startTop, startRight-2)));
				addCurve(window, cutSegmentTop, "Cut_2", parentInfo);
				
				Vector<Vec3> cutSegmentRight = new Vector(translatedPoints.subList(startRight, Math.max(startRight, startBottom-2)));
				addCurve(window, cutSegmentRight, "Cut_3", parentInfo);

				// The last cut also stops two points before the end. It then wraps on to the
				// points before startLeft, again ending two short of it.
				Vector<Vec3> cutSegmentBottom = new Vector(translatedPoints.subList(startBottom, Math.max(startBottom, translatedPoints.size()-2)));
				if (startLeft >0) {
					for (int c1 = 0; c1 <= startLeft-2; c1++) {
						
						cutSegmentBottom.addElement(translatedPoints.elementAt(c1));

					}
				}
				addCurve(window, cutSegmentBottom, "Cut_4", parentInfo);
				
				// hide the former notch 
				info.setVisible(false);
				
				// refresh the object tree
				window.updateTree();
				
				// mark the scene as modified
				window.setModified();
				
			}
			 
		}
		
	}
	
	 public Vector<Double> movingAverage(Vector<Double> values, int window) {
	       
		 int n = values.size();
	        Vector<Double> result = new Vector<>(n);
	        
	        for (int c0 = 0; c0 < n; c0++) {
	            double sum = 0.0;
	            int count = 0;
	            for (int offset = -window; offset <= window; offset++) {
	                // The index wraps round the loop, however small n is. For example, n = 10 and
	                // c0 = 0 read 7, 8, 9, 0, 1, 2, 3.
	                int index = Math.floorMod(c0 + offset, n);
	                sum += values.get(index);
	                count++;
	            }
	            // count is always 2 * window + 1.
	            result.add(sum / count);

	        }
	        
	        return result;
	    }
	
	/**
	 * Adds a curve to a surface as a child 
	 * 
	 * @param window 
	 * @param points
	 * @param name
	 * @param parent 
	 */
	public static void addCurve(ADSWindow window, Vector<Vec3> points, String name, ObjectInfo parent) {
		
	
    	Vec3[] pointArray = new Vec3[points.size()];
    	float[] smooths = new float[points.size()];
    		
    	for (int c0 = 0; c0 < points.size(); c0++) {
    		
			smooths[c0] = 0;
			pointArray[c0] = points.elementAt(c0);
		}
    	
        // This is an open curve, so a cut does not join back to itself.
        Curve curve = new Curve(pointArray, smooths, 0, false); 
        
        ObjectInfo info = new ObjectInfo(curve, new CoordinateSystem(), name);
    	
        if (parent != null) {
        	info.setParent(parent);
        	// The cut is inserted at index 0, so the latest cut comes first among the children.
        	parent.addChild(info, 0);
        }
        
        // No undo record is passed.
        window.addObject(info,null);
        
         window.updateImage();
		
	}

}
