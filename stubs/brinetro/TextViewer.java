// Stand-in for the host CAD program's text viewer: a frame with a read-only text area.
package brinetro;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows text.
 */
public class TextViewer extends JFrame {
    private final JTextArea textArea = new JTextArea(30, 80);

    /** Shows an empty viewer. */
    public TextViewer() {
        textArea.setEditable(false);
        add(new JScrollPane(textArea));
        pack();
        setVisible(true);
    }

    /** Shows text. */
    public void setText(String text) {
        textArea.setText(text);
    }
}
