/*
 * Turns a JSON coastline document into line segments that each carry a unit normal, and rejects
 * anything whose header, bounds or sizes fail the checks. parse walks every polyline and makes one
 * Segment from each pair of consecutive distinct points. The renderer later offsets each segment
 * along its normal, and uses overlaps to skip segments outside the view.
 */
package dev.bribeza.astrolabe.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Coastline segments parsed and validated from a bounded JSON document. */
record CoastlineData(List<CoastlineData.Segment> segments) {
	record Segment(float x1, float z1, float x2, float z2,
			float nx, float nz) {
		boolean overlaps(double minX, double minZ,
				double maxX, double maxZ) {
			// Compares bounding boxes on the endpoints. For example, a segment from (0,0) to
			// (10,0) overlaps the box (5,-1)-(20,1), because its x range 0..10 reaches 5 and its z
			// value 0 lies within -1..1.
			return Math.max(x1, x2) >= minX
					&& Math.min(x1, x2) <= maxX
					&& Math.max(z1, z2) >= minZ
					&& Math.min(z1, z2) <= maxZ;
		}
	}

	static CoastlineData parse(String json) {
		// A missing key, a wrong JSON type or a failed check throws a RuntimeException, which the
		// catch at the end rewraps, so callers always see one IllegalArgumentException with the
		// cause attached.
		try {
			JsonObject root = JsonParser.parseString(json)
					.getAsJsonObject();
			if (root.get("version").getAsInt() != 1
					|| !root.get("server").getAsString()
							.equals("play.stoneworks.gg")
					|| !root.get("world").getAsString().equals("abex")) {
				throw new IllegalArgumentException("Wrong coastline world");
			}
			JsonArray bounds = root.getAsJsonArray("bounds");
			if (bounds.size() != 4) {
				throw new IllegalArgumentException("Invalid bounds");
			}
			double minX = finite(bounds.get(0));
			double minZ = finite(bounds.get(1));
			double maxX = finite(bounds.get(2));
			double maxZ = finite(bounds.get(3));
			if (minX >= maxX || minZ >= maxZ) {
				throw new IllegalArgumentException("Invalid bounds");
			}
			JsonArray lines = root.getAsJsonArray("lines");
			// The count runs over all lines together, so the 128,000 cap limits the whole document
			// rather than each line.
			int points = 0;
			if (lines.isEmpty() || lines.size() > 8_192) {
				throw new IllegalArgumentException("Invalid coastline lines");
			}
			ArrayList<Segment> segments = new ArrayList<>();
			for (JsonElement entry : lines) {
				JsonArray line = entry.getAsJsonArray();
				points += line.size();
				if (line.size() < 2 || points > 128_000) {
					throw new IllegalArgumentException("Invalid coastline size");
				}
				double lastX = 0, lastZ = 0;
				for (int index = 0; index < line.size(); index++) {
					JsonArray point = line.get(index).getAsJsonArray();
					if (point.size() != 2) {
						throw new IllegalArgumentException("Invalid point");
					}
					double x = finite(point.get(0));
					double z = finite(point.get(1));
					// A point may sit up to one unit outside the declared bounds.
					if (x < minX - 1 || x > maxX + 1
							|| z < minZ - 1 || z > maxZ + 1) {
						throw new IllegalArgumentException("Point outside bounds");
					}
					double dx = x - lastX, dz = z - lastZ;
					double length = Math.hypot(dx, dz);
					// The first point only seeds lastX and lastZ. A repeated point has zero length
					// and is skipped, which keeps the normal's division from producing NaN. For
					// example, (0,0) to (3,4) has length 5 and normal (-0.8, 0.6).
					if (index > 0 && length > 0) {
						segments.add(new Segment((float) lastX, (float) lastZ,
								(float) x, (float) z,
								(float) (-dz / length), (float) (dx / length)));
					}
					lastX = x;
					lastZ = z;
				}
			}
			if (segments.isEmpty()) {
				throw new IllegalArgumentException("Empty coastline");
			}
			return new CoastlineData(List.copyOf(segments));
		} catch (RuntimeException error) {
			throw new IllegalArgumentException("Invalid coastline data", error);
		}
	}

	private static double finite(JsonElement value) {
		double result = value.getAsDouble();
		if (!Double.isFinite(result) || Math.abs(result) > 30_000_000) {
			throw new IllegalArgumentException("Invalid coordinate");
		}
		return result;
	}
}
