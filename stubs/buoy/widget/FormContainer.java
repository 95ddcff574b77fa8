// Stand-in for the Buoy UI toolkit's grid layout container; nothing here is drawn.
package buoy.widget;

/**
 * A container that lays its children out on a grid.
 */
public class FormContainer extends Widget {
    /** A grid of width columns and height rows. */
    public FormContainer(int width, int height) {
    }
}
