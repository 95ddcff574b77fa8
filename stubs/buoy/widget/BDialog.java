// Stand-in for the Buoy UI toolkit's dialog: a plain object, never shown (the settings panel is a JOptionPane).
package buoy.widget;

/**
 * A dialog window.
 */
public class BDialog extends Widget {
    /** A dialog with no parent. */
    public BDialog() {
    }

    /** A dialog over parent with the given title. */
    public BDialog(BFrame parent, String title, boolean modal) {
    }

    /** Sets what the dialog holds; nothing is drawn here. */
    public void setContent(Widget content) {
    }

    /** Closes the dialog; it is never shown here. */
    public void dispose() {
    }
}
