// Stand-in for the Buoy UI toolkit's base widget; nothing here is drawn.
package buoy.widget;

/**
 * A user interface element.
 */
public class Widget {
}
