package dev.bribeza.astrolabe.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The political map: regions filled by triangles in block coordinates, each with a colour and the
 * nation it is linked to, plus the border lines drawn between regions.
 */
record PoliticalData(List<PoliticalData.Region> regions, List<CoastlineData.Segment> borders) {
    /**
     * One region. match names how the nation was linked (for example "name" or "manual"), share is
     * how much of the region that nation holds, and candidates are the other nations it could be.
     */
    record Region(int id, String nation, float red, float green, float blue, String match, double share,
            List<String> candidates, List<Triangle> triangles) {}

    record Triangle(double ax, double az, double bx, double bz, double cx, double cz) {
        /** Bounding-box test, so a triangle near a corner of the rectangle may pass. */
        boolean overlaps(double minX, double minZ, double maxX, double maxZ) {
            return Math.max(ax, Math.max(bx, cx)) >= minX && Math.min(ax, Math.min(bx, cx)) <= maxX
                && Math.max(az, Math.max(bz, cz)) >= minZ && Math.min(az, Math.min(bz, cz)) <= maxZ;
        }
    }

    static PoliticalData parse(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("Unsupported political map version");
            ArrayList<Region> regions = new ArrayList<>();
            HashSet<Integer> ids = new HashSet<>();
            for (JsonElement entry : root.getAsJsonArray("regions")) {
                JsonObject region = entry.getAsJsonObject();
                int id = region.get("id").getAsInt();
                // Ids key the nation overrides kept in the settings, so each must be unique.
                if (!ids.add(id)) throw new IllegalArgumentException("Duplicate region " + id);
                String color = region.get("color").getAsString();
                if (!color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Invalid region colour");
                int rgb = Integer.parseInt(color.substring(1), 16);
                ArrayList<String> candidates = new ArrayList<>();
                if (region.has("candidates")) {
                    for (JsonElement candidate : region.getAsJsonArray("candidates")) candidates.add(candidate.getAsString());
                }
                ArrayList<Triangle> triangles = new ArrayList<>();
                for (JsonElement element : region.getAsJsonArray("triangles")) {
                    JsonArray corners = element.getAsJsonArray();
                    if (corners.size() != 6) throw new IllegalArgumentException("A triangle has six coordinates");
                    triangles.add(new Triangle(finite(corners.get(0)), finite(corners.get(1)), finite(corners.get(2)),
                        finite(corners.get(3)), finite(corners.get(4)), finite(corners.get(5))));
                }
                regions.add(new Region(id, region.has("nation") ? region.get("nation").getAsString() : "",
                    ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F,
                    region.has("match") ? region.get("match").getAsString() : "",
                    region.has("share") ? region.get("share").getAsDouble() : 0.0,
                    List.copyOf(candidates), List.copyOf(triangles)));
            }
            if (regions.isEmpty()) throw new IllegalArgumentException("Empty political map");
            ArrayList<CoastlineData.Segment> borders = new ArrayList<>();
            if (root.has("borders")) {
                for (JsonElement entry : root.getAsJsonArray("borders")) {
                    JsonArray line = entry.getAsJsonArray();
                    if (line.size() < 2) throw new IllegalArgumentException("A border has at least two points");
                    double lastX = 0, lastZ = 0;
                    for (int index = 0; index < line.size(); index++) {
                        JsonArray point = line.get(index).getAsJsonArray();
                        if (point.size() != 2) throw new IllegalArgumentException("Invalid point");
                        double x = finite(point.get(0));
                        double z = finite(point.get(1));
                        // Repeated points would give a zero-length segment with no normal.
                        if (index > 0 && (x != lastX || z != lastZ)) borders.add(segment(lastX, lastZ, x, z));
                        lastX = x;
                        lastZ = z;
                    }
                }
            }
            return new PoliticalData(List.copyOf(regions), List.copyOf(borders));
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid political map", error);
        }
    }

    /** A line segment with its unit normal, as the overlays draw it. */
    static CoastlineData.Segment segment(double x1, double z1, double x2, double z2) {
        double length = Math.hypot(x2 - x1, z2 - z1);
        return new CoastlineData.Segment((float) x1, (float) z1, (float) x2, (float) z2,
            (float) (-(z2 - z1) / length), (float) ((x2 - x1) / length));
    }

    private static double finite(JsonElement value) {
        double result = value.getAsDouble();
        // The same coordinate range as the land outline.
        if (!Double.isFinite(result) || Math.abs(result) > 30_000_000) throw new IllegalArgumentException("Invalid coordinate");
        return result;
    }
}
