// Stand-in for the host CAD program's object type constants.
package brinetro.object;

/**
 * Object types; 0, the default, is a plain object.
 */
public class ObjectType {
    /** A tube joined from straight cuts, with no bend arcs. */
    public static final int PIE_CUT_TUBE = 1;
}
