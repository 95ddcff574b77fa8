// Stand-in for the host CAD program's progress window: a small frame with a progress bar.
package brinetro.ui;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Shows how far a long task has gone.
 */
public class ProgressDialog {
    private final String title;
    private final JProgressBar bar = new JProgressBar(0, 100);
    private JFrame frame;

    /** A progress window with the given title, not yet shown. */
    public ProgressDialog(String title) {
        this.title = title;
    }

    /** Shows the window. */
    public void start() {
        frame = new JFrame(title);
        frame.add(bar);
        frame.setSize(300, 80);
        frame.setVisible(true);
    }

    /** Sets the bar to percent. */
    public void setProgress(int percent) {
        bar.setValue(percent);
    }

    /** Closes the window. */
    public void close() {
        if (frame != null) {
            frame.dispose();
        }
    }
}
