// Stand-in for the host CAD program's base class of scene geometry.
package brinetro.object;

/**
 * The geometry of a scene object, placed in the world by its ObjectInfo.
 */
public abstract class Object3D {
    /** An independent copy of this geometry. */
    public abstract Object3D duplicate();
}
