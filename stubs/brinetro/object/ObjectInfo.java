// Stand-in for the host CAD program's scene object record: name, placement, tree links and CNC settings.
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

/**
 * One object in the scene: its geometry, where it stands, its place in the object tree and the
 * settings the CNC exports read. Sorts by CNC cutting order.
 */
public class ObjectInfo implements Comparable<ObjectInfo> {
    private static int nextId = 1;

    private int id;
    private String name;
    private Object3D object;
    private CoordinateSystem coords;
    private boolean visible = true;
    private ObjectInfo parent;
    private ObjectInfo[] children = new ObjectInfo[0];
    private int type;
    private int physicalMaterialId = -1;
    private int cncPolyOrder;
    private int cncPointOffset;
    private boolean layoutView;

    /** A new object with the next id. */
    public ObjectInfo(Object3D object, CoordinateSystem coords, String name) {
        this.id = nextId++;
        this.object = object;
        this.coords = coords;
        this.name = name;
    }

    /** The object's id. */
    public int getId() {
        return id;
    }

    /** The object's name. */
    public String getName() {
        return name;
    }

    /** The object's geometry. */
    public Object3D getObject() {
        return object;
    }

    /** Where the object stands. */
    public CoordinateSystem getCoords() {
        return coords;
    }

    /** Moves the object. */
    public void setCoords(CoordinateSystem coords) {
        this.coords = coords;
    }

    /** True unless the object was hidden. */
    public boolean isVisible() {
        return visible;
    }

    /** Shows or hides the object. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** True when a parent, grandparent ... is hidden. */
    public boolean isHiddenByParent() {
        for (ObjectInfo p = parent; p != null; p = p.parent) {
            if (!p.visible) {
                return true;
            }
        }
        return false;
    }

    /** False: hiding an object here leaves its children as they are. */
    public boolean isChildrenHiddenWhenHidden() {
        return false;
    }

    /** The parent, or null. */
    public ObjectInfo getParent() {
        return parent;
    }

    /** Sets the parent. */
    public void setParent(ObjectInfo parent) {
        this.parent = parent;
    }

    /** The children in order. */
    public ObjectInfo[] getChildren() {
        return children;
    }

    /** Inserts child at the given position among the children. */
    public void addChild(ObjectInfo child, int position) {
        ObjectInfo[] grown = new ObjectInfo[children.length + 1];
        System.arraycopy(children, 0, grown, 0, position);
        grown[position] = child;
        System.arraycopy(children, position, grown, position + 1, children.length - position);
        children = grown;
    }

    /** The object type, e.g. ObjectType.PIE_CUT_TUBE; 0 for a plain object. */
    public int getType() {
        return type;
    }

    /** Sets the object type. */
    public void setType(int type) {
        this.type = type;
    }

    /** The id of the tube stock it is cut from, -1 for none. */
    public int getPhysicalMaterialId() {
        return physicalMaterialId;
    }

    /** Sets the tube stock it is cut from. */
    public void setPhysicalMaterialId(int physicalMaterialId) {
        this.physicalMaterialId = physicalMaterialId;
    }

    /** The CNC cutting order. */
    public int getCncPolyOrder() {
        return cncPolyOrder;
    }

    /** Sets the CNC cutting order. */
    public void setCncPolyOrder(int cncPolyOrder) {
        this.cncPolyOrder = cncPolyOrder;
    }

    /** The cutting order the object had before any reordering; always 0 here. */
    public int getDefaultPolyOrder() {
        return 0;
    }

    /** The point the CNC cut starts from, as an index into the path. */
    public int getCncPointOffset() {
        return cncPointOffset;
    }

    /** Sets the point the CNC cut starts from. */
    public void setCncPointOffset(int cncPointOffset) {
        this.cncPointOffset = cncPointOffset;
    }

    /** Kept for the host's layout view; nothing here reads it. */
    public void setLayoutView(boolean layoutView) {
        this.layoutView = layoutView;
    }

    /** The box round the object's vertices in world coordinates. */
    public BoundingBox getTranslatedBounds() {
        Vec3[] verts = ((Mesh) object).getVertexPositions();
        Mat4 fromLocal = coords.fromLocal();
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Vec3 v : verts) {
            fromLocal.transform(v);
            double[] p = {v.x, v.y, v.z};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        return new BoundingBox(min[0], max[0], min[1], max[1], min[2], max[2]);
    }

    /**
     * A copy with the same id, name, geometry (not copied), flags, type, material, orders, parent
     * and children, and a copy of the coordinate system.
     */
    public ObjectInfo duplicate() {
        ObjectInfo copy = new ObjectInfo(object, coords.duplicate(), name);
        copy.id = id;
        copy.visible = visible;
        copy.parent = parent;
        copy.children = children.clone();
        copy.type = type;
        copy.physicalMaterialId = physicalMaterialId;
        copy.cncPolyOrder = cncPolyOrder;
        copy.cncPointOffset = cncPointOffset;
        copy.layoutView = layoutView;
        return copy;
    }

    /** Orders by CNC cutting order. */
    @Override
    public int compareTo(ObjectInfo other) {
        return Integer.compare(cncPolyOrder, other.cncPolyOrder);
    }
}
