// Stand-in for the host CAD program's unit settings: inches throughout.
package brinetro;

/**
 * The drawing and export units; here both are inches.
 */
public class ScaleSettings {
    /** The settings of window's scene. */
    public ScaleSettings(ADSWindow window) {
    }

    /** The unit symbol, an inch mark. */
    public String getSymbol() {
        return "\"";
    }

    /** The drawing unit's name. */
    public String getLabel() {
        return "inches";
    }

    /** The export unit's name. */
    public String getExportLabel() {
        return "inches";
    }

    /** Drawing units per inch. */
    public double getInchScaleValue() {
        return 1;
    }

    /** Export units per inch. */
    public double getExportInchScaleValue() {
        return 1;
    }

    /** Export units per drawing unit. */
    public double getExportScaleValue() {
        return 1;
    }
}
