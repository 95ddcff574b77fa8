package brinetro;

import brinetro.object.ObjectInfo;

import java.util.Comparator;
import java.util.Map;

class ExportTubeNotchGCodeValueComparator1 implements Comparator<Map.Entry<ObjectInfo, Double>> {
    final ExportTubeNotchGCode exporter;

    ExportTubeNotchGCodeValueComparator1(final ExportTubeNotchGCode exporter) {
        this.exporter = exporter;
    }

    @Override
    public int compare(Map.Entry<ObjectInfo, Double> e1, Map.Entry<ObjectInfo, Double> e2) {
        Double v1 = e1.getValue();
        Double v2 = e2.getValue();
        // Ascending by value: Double.compare puts NaN last and -0.0 before 0.0; a null value
        // throws when unboxed.
        return Double.compare(v1, v2);
    }
}
