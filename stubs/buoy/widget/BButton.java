// Stand-in for the Buoy UI toolkit's push button; nothing here is drawn.
package buoy.widget;

/**
 * A push button.
 */
public class BButton extends Widget {
}
