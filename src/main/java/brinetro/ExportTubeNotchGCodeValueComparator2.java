package brinetro;

import brinetro.object.ObjectInfo;

import java.util.Comparator;
import java.util.Map;

class ExportTubeNotchGCodeValueComparator2 implements Comparator<Map.Entry<ObjectInfo, Double>> {
    final ExportTubeNotchGCode exporter;

    ExportTubeNotchGCodeValueComparator2(final ExportTubeNotchGCode exporter) {
        this.exporter = exporter;
    }

    @Override
    public int compare(Map.Entry<ObjectInfo, Double> e1, Map.Entry<ObjectInfo, Double> e2) {
        Double v1 = e1.getValue();
        Double v2 = e2.getValue();
        // Same ascending value order as ValueComparator1; NaN sorts last, and a null map value
        // throws on unboxing.
        return Double.compare(v1, v2);
    }
}
