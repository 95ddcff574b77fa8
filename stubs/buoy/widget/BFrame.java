// Stand-in for the Buoy UI toolkit's top-level window; nothing here is drawn.
package buoy.widget;

/**
 * A top-level window.
 */
public class BFrame extends Widget {
}
