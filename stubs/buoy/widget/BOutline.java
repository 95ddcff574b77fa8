// Stand-in for the Buoy UI toolkit's border container; nothing here is drawn.
package buoy.widget;

import java.awt.Insets;

/**
 * A container that puts a border round one widget.
 */
public class BOutline extends Widget {
    /** Wraps content in an empty border of the given insets. */
    public static BOutline createEmptyBorder(Widget content, Insets insets) {
        return new BOutline();
    }
}
