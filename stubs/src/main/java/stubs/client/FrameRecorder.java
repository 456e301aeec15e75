/* Records one frame of the client: GUI draws (texts, fills, textures, tooltip), the quads overlays emit, and sounds; prints it and rasterises it to PNG. */
package stubs.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Public API (positions in GUI pixels; colours ARGB):
 * begin(width, height) starts a frame; text, fill, texture and quad record into it (also outside begin, into the last frame);
 * clip sets the scissor box for the GUI draws that follow; tooltip keeps the last tooltip of the frame; sound notes a sound.
 * dump(full) gives the frame as text; png(file) writes it as an image. Quads come from BufferBuilder and Xaero's renderers:
 * quad(source, texture pixels or null, four x, four y, four u, four v, four colours), in GUI pixels.
 */
public final class FrameRecorder {
	/** One draw: kind is text, fill, texture, quad or tooltip; x/y hold 2 (box) or 4 (quad) corners. */
	private record Item(String kind, String name, float[] x, float[] y, float[] u, float[] v, int[] argb, NativeImage image, int[] clip) {}

	private static int width = 960, height = 540;
	private static List<Item> items = new ArrayList<>();
	private static final List<String> SOUNDS = new ArrayList<>();
	private static int[] clip;
	private static Item tooltip;

	private FrameRecorder() {}

	public static synchronized void begin(int frameWidth, int frameHeight) {
		width = frameWidth;
		height = frameHeight;
		items = new ArrayList<>();
		clip = null;
		tooltip = null;
	}

	public static synchronized void clip(int[] box) { clip = box == null ? null : box.clone(); }

	private static void add(String kind, String name, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int top, int bottom, NativeImage image) {
		items.add(new Item(kind, name, new float[] {x0, x1}, new float[] {y0, y1}, new float[] {u0, u1}, new float[] {v0, v1},
				new int[] {top, bottom}, image, clip));
	}

	public static synchronized void text(String text, int x, int y, int width, int argb) {
		add("text", text, x, y, x + width, y + 8, 0, 0, 0, 0, argb, argb, null);
	}

	public static synchronized void fill(int x0, int y0, int x1, int y1, int top, int bottom) {
		if (x1 > x0 && y1 > y0) add("fill", "", x0, y0, x1, y1, 0, 0, 0, 0, top, bottom, null);
	}

	/** A textured box; image is null when the texture's pixels are not at hand (it is then drawn as a frame). */
	public static synchronized void texture(String texture, NativeImage image, int x, int y, int w, int h, float u0, float v0, float u1, float v1) {
		add("texture", texture, x, y, x + w, y + h, u0, v0, u1, v1, -1, -1, image);
	}

	/** A quad with per-vertex position, uv and colour (arrays of 4, may be filled in after the call); texture may be null. */
	public static synchronized void quad(String source, NativeImage texture, float[] x, float[] y, float[] u, float[] v, int[] argb) {
		items.add(new Item("quad", source, x, y, u, v, argb, texture, null));
	}

	public static synchronized void tooltip(List<String> lines, int x, int y) {
		// The width counts 6 pixels per code point, where Minecraft's font measures each glyph's
		// own advance; "Iron" comes out 24 pixels wide here whatever its letters are.
		int w = lines.stream().mapToInt(line -> line.codePointCount(0, line.length()) * 6).max().orElse(0);
		tooltip = new Item("tooltip", String.join("\n", lines), new float[] {x + 12, x + 12 + w}, new float[] {y - 12, y - 12 + lines.size() * 10},
				null, null, new int[] {0xF0100010, 0xF0100010}, null, null);
	}

	public static synchronized void sound(String sound) { SOUNDS.add(sound); }

	/** Ends the frame: the tooltip is drawn last, over everything. */
	public static synchronized void end() {
		if (tooltip != null) items.add(tooltip);
		tooltip = null;
	}

	/** The frame as text: texts, textures, tooltips, sounds since the last dump, fills at least 4x4, quads by source (every fill and quad when full). */
	public static synchronized String dump(boolean full) {
		StringBuilder out = new StringBuilder("frame " + width + "x" + height + "\n");
		Map<String, float[]> groups = new LinkedHashMap<>();
		int fills = 0;
		for (Item item : items) {
			if (!visible(item)) continue;
			switch (item.kind()) {
				case "quad" -> {
					float[] g = groups.computeIfAbsent(item.name(), k -> new float[] {0, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE});
					g[0]++;
					for (int i = 0; i < 4; i++) {
						g[1] = Math.min(g[1], item.x()[i]); g[2] = Math.min(g[2], item.y()[i]);
						g[3] = Math.max(g[3], item.x()[i]); g[4] = Math.max(g[4], item.y()[i]);
					}
					if (full) out.append(String.format(Locale.ROOT, "  quad %s (%.1f,%.1f) (%.1f,%.1f) (%.1f,%.1f) (%.1f,%.1f) %s%n", item.name(),
							item.x()[0], item.y()[0], item.x()[1], item.y()[1], item.x()[2], item.y()[2], item.x()[3], item.y()[3], color(item.argb()[0])));
				}
				case "fill" -> {
					fills++;
					if (full || item.x()[1] - item.x()[0] >= 4 && item.y()[1] - item.y()[0] >= 4)
						out.append(String.format(Locale.ROOT, "  fill %s %s%n", box(item), item.argb()[0] == item.argb()[1] ? color(item.argb()[0])
								: color(item.argb()[0]) + ".." + color(item.argb()[1])));
				}
				case "text" -> out.append(String.format(Locale.ROOT, "  text \"%s\" at %d,%d %s%n", item.name(), (int) item.x()[0], (int) item.y()[0], color(item.argb()[0])));
				case "texture" -> out.append(String.format(Locale.ROOT, "  texture %s %s%s%n", item.name(), box(item), item.image() == null ? " (no pixels)" : ""));
				default -> out.append(String.format(Locale.ROOT, "  tooltip \"%s\" at %d,%d%n", item.name().replace("\n", " | "), (int) item.x()[0], (int) item.y()[0]));
			}
		}
		out.append("  fills: ").append(fills).append('\n');
		groups.forEach((source, g) -> out.append(String.format(Locale.ROOT, "  quads %s: %d within (%.1f,%.1f)-(%.1f,%.1f)%n", source, (int) g[0], g[1], g[2], g[3], g[4])));
		for (String sound : SOUNDS) out.append("  sound ").append(sound).append('\n');
		SOUNDS.clear();
		return out.toString();
	}

	private static String box(Item item) {
		return (int) item.x()[0] + "," + (int) item.y()[0] + " " + (int) (item.x()[1] - item.x()[0]) + "x" + (int) (item.y()[1] - item.y()[0]);
	}

	private static String color(int argb) { return String.format("#%08X", argb); }

	/** Whether any of a GUI item is inside its scissor box. */
	private static boolean visible(Item item) {
		int[] c = item.clip();
		return c == null || item.x()[0] < c[2] && item.x()[1] > c[0] && item.y()[0] < c[3] && item.y()[1] > c[1];
	}

	/** Rasterises the frame: fills, texts as one block per character, textures (a frame when without pixels), quads with their texture. */
	public static synchronized void png(Path file) throws IOException {
		int[] canvas = new int[width * height];
		java.util.Arrays.fill(canvas, 0xFF202020);
		for (Item item : items) {
			switch (item.kind()) {
				case "quad" -> {
					triangle(canvas, item, 0, 1, 2);
					triangle(canvas, item, 0, 2, 3);
				}
				case "text" -> letters(canvas, item.clip(), item.name(), (int) item.x()[0], (int) item.y()[0], item.argb()[0]);
				case "texture" -> {
					int x0 = (int) item.x()[0], y0 = (int) item.y()[0], x1 = (int) item.x()[1], y1 = (int) item.y()[1];
					if (item.image() == null) {
						int edge = 0xFF808080;
						box(canvas, item.clip(), x0, y0, x1, y0 + 1, edge, edge); box(canvas, item.clip(), x0, y1 - 1, x1, y1, edge, edge);
						box(canvas, item.clip(), x0, y0, x0 + 1, y1, edge, edge); box(canvas, item.clip(), x1 - 1, y0, x1, y1, edge, edge);
						continue;
					}
					for (int py = Math.max(0, y0); py < Math.min(height, y1); py++)
						for (int px = Math.max(0, x0); px < Math.min(width, x1); px++) {
							if (!inside(item.clip(), px, py)) continue;
							float u = item.u()[0] + (item.u()[1] - item.u()[0]) * (px - x0 + 0.5F) / (x1 - x0);
							float v = item.v()[0] + (item.v()[1] - item.v()[0]) * (py - y0 + 0.5F) / (y1 - y0);
							canvas[py * width + px] = blend(canvas[py * width + px], sample(item.image(), u, v));
						}
				}
				case "tooltip" -> {
					// The tooltip background is one flat box in the recorded colour, without the
					// border the game draws around its tooltips.
					box(canvas, null, (int) item.x()[0] - 3, (int) item.y()[0] - 3, (int) item.x()[1] + 3, (int) item.y()[1] + 1, item.argb()[0], item.argb()[0]);
					String[] lines = item.name().split("\n");
					for (int i = 0; i < lines.length; i++) letters(canvas, null, lines[i], (int) item.x()[0], (int) item.y()[0] + i * 10, -1);
				}
				default -> box(canvas, item.clip(), (int) item.x()[0], (int) item.y()[0], (int) item.x()[1], (int) item.y()[1], item.argb()[0], item.argb()[1]);
			}
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, canvas, 0, width);
		if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
	}

	/** Text as one block per character. */
	private static void letters(int[] canvas, int[] clip, String text, int x, int y, int argb) {
		// Each non-space character becomes a plain 5x7 block at a 6-pixel pitch, not a glyph from
		// the font texture as in Minecraft.
		for (int i = 0; i < text.length(); i++)
			if (!Character.isWhitespace(text.charAt(i))) box(canvas, clip, x + i * 6, y + 1, x + i * 6 + 5, y + 8, argb, argb);
	}

	private static boolean inside(int[] clip, int x, int y) {
		return clip == null || x >= clip[0] && y >= clip[1] && x < clip[2] && y < clip[3];
	}

	private static void box(int[] canvas, int[] clip, int x0, int y0, int x1, int y1, int top, int bottom) {
		for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
			int argb = y1 - y0 <= 1 ? top : mix(top, bottom, (float) (y - y0) / (y1 - y0 - 1));
			for (int x = Math.max(0, x0); x < Math.min(width, x1); x++)
				if (inside(clip, x, y)) canvas[y * width + x] = blend(canvas[y * width + x], argb);
		}
	}

	/** Fills the triangle a, b, c of a quad, interpolating uv and colour at each pixel centre. */
	private static void triangle(int[] canvas, Item q, int a, int b, int c) {
		float[] x = q.x(), y = q.y();
		float area = (x[b] - x[a]) * (y[c] - y[a]) - (x[c] - x[a]) * (y[b] - y[a]);
		if (area == 0 || !Float.isFinite(area)) return;
		int minX = Math.max(0, (int) Math.floor(Math.min(x[a], Math.min(x[b], x[c])))), maxX = Math.min(width - 1, (int) Math.ceil(Math.max(x[a], Math.max(x[b], x[c]))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y[a], Math.min(y[b], y[c])))), maxY = Math.min(height - 1, (int) Math.ceil(Math.max(y[a], Math.max(y[b], y[c]))));
		for (int py = minY; py <= maxY; py++)
			for (int px = minX; px <= maxX; px++) {
				float sx = px + 0.5F, sy = py + 0.5F;
				float wa = ((x[b] - sx) * (y[c] - sy) - (x[c] - sx) * (y[b] - sy)) / area;
				float wb = ((x[c] - sx) * (y[a] - sy) - (x[a] - sx) * (y[c] - sy)) / area;
				float wc = ((x[a] - sx) * (y[b] - sy) - (x[b] - sx) * (y[a] - sy)) / area;
				if (!covers(wa, y[b] - y[c], x[c] - x[b], area) || !covers(wb, y[c] - y[a], x[a] - x[c], area)
						|| !covers(wc, y[a] - y[b], x[b] - x[a], area)) continue;
				int argb = mix3(q.argb()[a], q.argb()[b], q.argb()[c], wa, wb, wc);
				if (q.image() != null)
					argb = multiply(argb, sample(q.image(), wa * q.u()[a] + wb * q.u()[b] + wc * q.u()[c], wa * q.v()[a] + wb * q.v()[b] + wc * q.v()[c]));
				canvas[py * width + px] = blend(canvas[py * width + px], argb);
			}
	}

	/** Whether a pixel centre of weight w is the triangle's: inside, or on an edge the triangle lies right of (below, for a level edge), so an edge two triangles share is drawn once. */
	private static boolean covers(float w, float dx, float dy, float area) {
		return w > 0 || w == 0 && (dx != 0 ? dx / area > 0 : dy / area > 0);
	}

	private static int sample(NativeImage image, float u, float v) {
		int tx = Math.clamp((int) Math.floor(u * image.getWidth()), 0, image.getWidth() - 1);
		int ty = Math.clamp((int) Math.floor(v * image.getHeight()), 0, image.getHeight() - 1);
		try {
			// A closed image samples as 0, fully transparent, here, whereas NativeImage.getPixel
			// itself throws IllegalStateException on an image that is no longer allocated.
			return image.getPixel(tx, ty);
		} catch (IllegalStateException closed) {
			return 0;
		}
	}

	private static int mix(int p, int q, float t) { return mix3(p, q, q, 1 - t, t, 0); }

	private static int mix3(int p, int q, int r, float wp, float wq, float wr) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8)
			out |= Math.clamp(Math.round((p >>> shift & 255) * wp + (q >>> shift & 255) * wq + (r >>> shift & 255) * wr), 0, 255) << shift;
		return out;
	}

	private static int multiply(int p, int q) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) out |= ((p >>> shift & 255) * (q >>> shift & 255) / 255) << shift;
		return out;
	}

	private static int blend(int under, int over) {
		float a = (over >>> 24) / 255F;
		return 0xFF000000 | mix3(over, under, 0, a, 1 - a, 0) & 0xFFFFFF;
	}
}
