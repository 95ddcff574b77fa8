// Stand-in for the host CAD program's UI helpers.
package brinetro.ui;

import java.awt.Insets;

/**
 * Shared layout values.
 */
public class UIUtilities {
    /** The margin round a dialog's content. */
    public static Insets getStandardDialogInsets() {
        return new Insets(10, 10, 10, 10);
    }
}
