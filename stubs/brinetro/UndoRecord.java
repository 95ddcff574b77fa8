// Stand-in for the host CAD program's undo record; there is no undo here.
package brinetro;

/**
 * A change that could be undone; this stand-in records nothing.
 */
public class UndoRecord {
    /** A record for changes made in window. */
    public UndoRecord(ADSWindow window, boolean redo) {
    }
}
