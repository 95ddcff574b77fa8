// Stand-in for the host CAD program's main window: holds the scene; there is no view to redraw.
package brinetro;

import brinetro.object.ObjectInfo;

import buoy.widget.BFrame;

/**
 * The window a scene is edited in.
 */
public class ADSWindow extends BFrame {
    private final Scene scene;

    /** A window on scene. */
    public ADSWindow(Scene scene) {
        this.scene = scene;
    }

    /** The scene being edited. */
    public Scene getScene() {
        return scene;
    }

    /** Adds an object to the scene. */
    public void addObject(ObjectInfo info, UndoRecord undo) {
        scene.addObject(info, undo);
    }

    /** Redraws the view; there is none here. */
    public void updateImage() {
    }

    /** Redraws the object tree; there is none here. */
    public void updateTree() {
    }

    /** Marks the document changed; no document state is kept here. */
    public void setModified() {
    }
}
