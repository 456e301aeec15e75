package dev.bribeza.astrolabe.data;

import java.util.List;

/**
 * Where a flag lies over a region, in chunk coordinates: a rectangle starting at an origin whose
 * sides run along a unit axis and its right angle, mapped onto the texture's unit square. The
 * rectangle's own {@code u} axis points along {@code (axisX, axisZ)} and its {@code v} axis a quarter
 * turn clockwise from it (east turns to south), so the flag is never mirrored.
 */
public final class FlagPlacement {
    private final double originX;
    private final double originZ;
    private final double axisX;
    private final double axisZ;
    private final double width;
    private final double height;
    /** The runs' centre of area in the rectangle's own coordinates, in chunks. */
    private final double centreU;
    private final double centreV;

    private FlagPlacement(double originX, double originZ, double axisX, double axisZ, double width, double height,
                          double centreU, double centreV) {
        this.originX = originX;
        this.originZ = originZ;
        this.axisX = axisX;
        this.axisZ = axisZ;
        this.width = width;
        this.height = height;
        this.centreU = centreU;
        this.centreV = centreV;
    }

    /** The flag stretched over chunks {@code minX..maxX} by {@code minZ..maxZ}, corners included. */
    public static FlagPlacement fit(int minX, int minZ, int maxX, int maxZ, List<NationFlagMap.Run> runs) {
        double[] m = moments(runs);
        return new FlagPlacement(minX, minZ, 1, 0, maxX - minX + 1.0, maxZ - minZ + 1.0, m[1] - minX, m[2] - minZ);
    }

    /**
     * The flag turned along the runs' longest axis (the principal axis of their area): its long side
     * follows the region's long side, then it is made {@link #proportional}.
     */
    public static FlagPlacement aligned(List<NationFlagMap.Run> runs, double aspect) {
        double[] m = moments(runs);
        double angle = 0.5 * Math.atan2(2 * m[5], m[3] - m[4]);
        // A flag taller than wide puts its height along the long axis instead.
        if (aspect < 1) angle -= Math.PI / 2;
        // Keeps the flag's top towards north: the u axis never points west.
        if (angle <= -Math.PI / 2) angle += Math.PI;
        double ax = Math.cos(angle);
        double az = Math.sin(angle);
        double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        for (NationFlagMap.Run run : runs) {
            for (int corner = 0; corner < 4; corner++) {
                double x = run.x() + (corner & 1) * run.length();
                double z = run.z() + (corner >> 1) * run.height();
                double u = x * ax + z * az;
                double v = z * ax - x * az;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
        }
        double cu = m[1] * ax + m[2] * az;
        double cv = m[2] * ax - m[1] * az;
        return new FlagPlacement(minU * ax - minV * az, minU * az + minV * ax, ax, az, maxU - minU, maxV - minV,
                cu - minU, cv - minV).proportional(aspect);
    }

    /**
     * The flag at its own {@code aspect} (width over height), just large enough to cover this
     * rectangle; where it overhangs, it slides towards the runs' centre of area.
     */
    public FlagPlacement proportional(double aspect) {
        double w = Math.max(width, height * aspect);
        double h = w / aspect;
        // The start may move between width - w (flag flush right) and 0 (flush left).
        double u = Math.clamp(centreU - w / 2, Math.min(0, width - w), 0);
        double v = Math.clamp(centreV - h / 2, Math.min(0, height - h), 0);
        return new FlagPlacement(originX + u * axisX - v * axisZ, originZ + u * axisZ + v * axisX, axisX, axisZ,
                w, h, centreU - u, centreV - v);
    }

    /** Texture u at chunk point {@code (x, z)}: 0 on the flag's left edge, 1 on its right. */
    public float u(double x, double z) {
        return (float) (((x - originX) * axisX + (z - originZ) * axisZ) / width);
    }

    /** Texture v at chunk point {@code (x, z)}: 0 on the flag's top edge, 1 on its bottom. */
    public float v(double x, double z) {
        return (float) (((z - originZ) * axisX - (x - originX) * axisZ) / height);
    }

    /** The flag's width in chunks. */
    public double width() {
        return width;
    }

    /** The flag's height in chunks. */
    public double height() {
        return height;
    }

    /** {@code {area, centreX, centreZ, varianceX, varianceZ, covariance}} of the runs' chunks. */
    private static double[] moments(List<NationFlagMap.Run> runs) {
        double area = 0, sumX = 0, sumZ = 0;
        for (NationFlagMap.Run run : runs) {
            double a = (double) run.length() * run.height();
            area += a;
            sumX += a * (run.x() + run.length() / 2.0);
            sumZ += a * (run.z() + run.height() / 2.0);
        }
        double cx = sumX / area, cz = sumZ / area;
        double xx = 0, zz = 0, xz = 0;
        for (NationFlagMap.Run run : runs) {
            double a = (double) run.length() * run.height();
            double dx = run.x() + run.length() / 2.0 - cx;
            double dz = run.z() + run.height() / 2.0 - cz;
            // A rectangle's own spread about its centre is side squared over twelve.
            xx += a * (dx * dx + run.length() * (double) run.length() / 12);
            zz += a * (dz * dz + run.height() * (double) run.height() / 12);
            xz += a * dx * dz;
        }
        return new double[] {area, cx, cz, xx / area, zz / area, xz / area};
    }
}
