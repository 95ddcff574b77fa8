package brinetro;

import brinetro.math.Vec3;

class ExportTubeNotchGCodeUWPoint {
    Vec3 p;
    double uwDeg;
    final ExportTubeNotchGCode exporter;

    ExportTubeNotchGCodeUWPoint(final ExportTubeNotchGCode exporter, Vec3 p, double uwDeg) {
        this.exporter = exporter;
        // Keeps the passed Vec3 reference itself, so later changes to that vector show here.
        this.p = p;
        this.uwDeg = uwDeg;
    }
}
