package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;

import java.util.Comparator;
import java.util.Vector;

/**
 * Lays the scene's bent tubes out on stock lengths, one section per load of the CNC machine.
 */
public class TubeNesting {
    private ADSWindow window;

    /**
     * One load of the machine: its pieces in order, and its length, the pieces' total plus the
     * fixture scrap.
     */
    public static class TubeSection {
        public Vector<TubePiece> pieces = new Vector<>();
        public double length;
    }

    /**
     * One tube in a section, with its length along its centre line.
     */
    public static class TubePiece {
        public ObjectInfo info;
        public double length;
    }

    /**
     * A nesting of the tubes in window's scene.
     */
    public TubeNesting(ADSWindow window) {
        this.window = window;
    }

    /**
     * Nests the visible, enabled arc tubes of materialId (all when -1), longest first, each into
     * the first section with room for it. A section holds up to min(stockLength,
     * cncCapacityLength) - fixtureScrapLength of tubes; a longer tube gets a section of its own.
     * With print, the sections are printed.
     */
    public Vector<TubeSection> nestTube(double stockLength, double cncCapacityLength, double fixtureScrapLength, boolean print, int materialId) {
        LayoutModeling layout = new LayoutModeling();
        Vector<TubePiece> pieces = new Vector<>();
        for (ObjectInfo info : window.getScene().getObjects()) {
            if ((info.getObject() instanceof ArcObject) && info.isVisible() && layout.isObjectEnabled(info)
                    && ((materialId == -1) || (info.getPhysicalMaterialId() == materialId))) {
                boolean pieCut = (info.getType() == ObjectType.PIE_CUT_TUBE);
                TubePiece piece = new TubePiece();
                piece.info = info;
                piece.length = ((ArcObject) info.getObject()).getLength(!pieCut, pieCut);
                pieces.addElement(piece);
            }
        }
        // The sort is stable, so tubes of equal length keep their scene order.
        pieces.sort(Comparator.comparingDouble((TubePiece piece) -> piece.length).reversed());

        double capacity = Math.min(stockLength, cncCapacityLength) - fixtureScrapLength;
        Vector<TubeSection> sections = new Vector<>();
        for (TubePiece piece : pieces) {
            TubeSection fit = null;
            for (int i = 0; (i < sections.size()) && (fit == null); i++) {
                if (sections.elementAt(i).length + piece.length <= capacity) {
                    fit = sections.elementAt(i);
                }
            }
            if (fit == null) {
                fit = new TubeSection();
                sections.addElement(fit);
            }
            fit.pieces.addElement(piece);
            fit.length += piece.length;
        }
        for (int i = 0; i < sections.size(); i++) {
            TubeSection section = sections.elementAt(i);
            section.length += fixtureScrapLength;
            if (print) {
                System.out.println("Section " + (i + 1) + " length: " + section.length);
                for (TubePiece piece : section.pieces) {
                    System.out.println("    " + piece.info.getName() + " length: " + piece.length);
                }
            }
        }
        return sections;
    }
}
