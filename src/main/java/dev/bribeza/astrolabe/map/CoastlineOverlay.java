/*
 * Reads a coastline file on a virtual thread, publishes the parsed segments, and draws them as
 * thin quads on the world map and the minimap. initialize fills data. render and renderMinimap
 * each run their own visibility checks and then share draw, which emits one quad per visible
 * segment using a lazily made 1x1 white texture. Two flags switch the overlay off: stopped, which
 * close sets, and failed, which a drawing error sets; either makes available false.
 */
package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import xaero.map.MapProcessor;
import xaero.map.graphics.CustomRenderTypes;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.GuiMap;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/** Loads coastline data off-thread and draws it as a land outline on Xaero's maps. */
public final class CoastlineOverlay {
	/**
	 * Null until a load succeeds and again after close. It is volatile because the loader thread
	 * writes it while the render methods read it.
	 */
	private static volatile CoastlineData data;
	private static volatile boolean stopped;
	private static DynamicTexture white;
	private static boolean failed;

	private CoastlineOverlay() {
	}

	static CoastlineData source() {
		return data;
	}

	public static boolean available() {
		return data != null && !failed && !stopped;
	}

	public static void initialize(Path file) {
		// A missing or invalid asset must only prevent this outline from appearing.
		Thread.ofVirtual().name("Astrolabe coastline load").start(() -> {
			if (!Files.isRegularFile(file)) return;
			try (InputStream input = Files.newInputStream(file)) {
				// Requesting one byte past the 4,194,304 limit lets a longer file show up as an
				// oversized read without reading the rest of it.
				byte[] bytes = input.readNBytes(4_194_305);
				if (bytes.length > 4_194_304) {
					throw new IllegalArgumentException("Coastline file too large");
				}
				CoastlineData parsed = CoastlineData.parse(
						new String(bytes, StandardCharsets.UTF_8));
				// A load finishing after close must not republish data that close cleared; the
				// lock keeps close from running between the check and the assignment.
				synchronized (CoastlineOverlay.class) {
					if (!stopped) {
						data = parsed;
						AstrolabeClient.LOG.info("Loaded land outline: {} segments",
								parsed.segments().size());
					}
				}
			} catch (Exception error) {
				// Read, size and parse failures are only logged; data stays null, so available
				// stays false.
				AstrolabeClient.LOG.warn("Could not load land outline", error);
			}
		});
	}

	/** Draws the outline on the world map, in the overworld only. */
	public static void render(GuiMap guiMap, Matrix4f cameraPose, double cameraX,
			double cameraZ, double scale,
			MultiTextureRenderTypeRendererProvider renderers) {
		if (TerrainCorrections.coast(data) == null
				|| !available() || !MapSettings.get().landOutline
				|| !WorldContext.allowed() || renderers == null) return;
		MapProcessor processor = guiMap.getMapProcessor();
		MapWorld world = processor == null ? null : processor.getMapWorld();
		MapDimension dimension = world == null ? null
				: world.getCurrentDimension();
		if (dimension == null || !Level.OVERWORLD.equals(dimension.getDimId())
				|| !WorldContext.shownIn(dimension.getDimId())) return;
		var window = Minecraft.getInstance().getWindow();
		var viewport = RenderViewport.world(cameraX, cameraZ, scale,
				window.getWidth(), window.getHeight());
		if (viewport == null) return;
		var target = renderers.getRenderer(CustomRenderTypes.GUI_NEAREST);
		try {
			draw(cameraPose, cameraX, cameraZ, scale, viewport, target::begin);
		} finally {
			// Runs even when draw throws, so the renderer taken from the provider is always handed
			// back.
			renderers.draw(target);
		}
	}

	/** Minimap uses Xaero's parallel renderer contract but the same shared geometry. */
	static void renderMinimap(Matrix4f cameraPose, double cameraX, double cameraZ,
			double scale, RenderViewport viewport,
			xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider renderers) {
		// Rejecting a non-finite or non-positive scale guards the 0.8 / scale division in draw.
		if (!available() || !MapSettings.get().landOutline || renderers == null
				|| !MinimapOverlay.politicalDimensionShown()
				|| !Double.isFinite(scale) || scale <= 0) return;
		var target = renderers.getRenderer(
				xaero.common.graphics.CustomRenderTypes.GUI_NEAREST);
		try {
			draw(cameraPose, cameraX, cameraZ, scale, viewport, target::begin);
		} finally {
			renderers.draw(target);
		}
	}

	private static void draw(Matrix4f cameraPose, double cameraX, double cameraZ,
			double scale, RenderViewport viewport,
			Function<GpuTextureView, BufferBuilder> begin) {
		var outline = TerrainCorrections.coast(data);
		if (outline == null || !available() || !MapSettings.get().landOutline) return;
		try {
			if (white == null) {
				NativeImage image = new NativeImage(1, 1, false);
				image.setPixel(0, 0, 0xFFFFFFFF);
				white = new DynamicTexture(
						() -> "astrolabe_land_outline", image);
				white.upload();
			}
			BufferBuilder buffer = null;
			// Half the line width in world units, so the band is 1.6 / scale wide; at scale 2 the
			// offset is 0.4 on each side.
			float radius = (float) (0.8 / scale);
			// The viewport is in chunks, so multiplying by 16 gives blocks. The +1 on the max side
			// covers the far chunk's full width, and radius widens the box to keep segments whose
			// band only just reaches the edge.
			double minX = viewport.minX() * 16.0 - radius;
			double minZ = viewport.minZ() * 16.0 - radius;
			double maxX = (viewport.maxX() + 1L) * 16.0 + radius;
			double maxZ = (viewport.maxZ() + 1L) * 16.0 + radius;
			for (var segment : outline.segments()) {
				if (!segment.overlaps(minX, minZ, maxX, maxZ)) continue;
				// The buffer is begun only once a segment is visible, so a frame with no visible
				// coastline begins none.
				if (buffer == null) buffer = begin.apply(white.getTextureView());
				float x1 = (float) (segment.x1() - cameraX);
				float z1 = (float) (segment.z1() - cameraZ);
				float x2 = (float) (segment.x2() - cameraX);
				float z2 = (float) (segment.z2() - cameraZ);
				// Shifting both endpoints by plus and minus normal times radius turns the segment
				// into a quad 2 * radius wide, centred on the line, with UVs spanning the single
				// white texel.
				float offsetX = segment.nx() * radius, offsetZ = segment.nz() * radius;
				buffer.addVertex(cameraPose, x1 - offsetX, z1 - offsetZ, 0)
						.setColor(0.20f, 0.92f, 1f, 0.90f).setUv(0, 0);
				buffer.addVertex(cameraPose, x2 - offsetX, z2 - offsetZ, 0)
						.setColor(0.20f, 0.92f, 1f, 0.90f).setUv(1, 0);
				buffer.addVertex(cameraPose, x2 + offsetX, z2 + offsetZ, 0)
						.setColor(0.20f, 0.92f, 1f, 0.90f).setUv(1, 1);
				buffer.addVertex(cameraPose, x1 + offsetX, z1 + offsetZ, 0)
						.setColor(0.20f, 0.92f, 1f, 0.90f).setUv(0, 1);
			}
		} catch (RuntimeException error) {
			// failed is never reset, so one runtime error disables the outline for the rest of the
			// session.
			failed = true;
			closeTexture();
			AstrolabeClient.LOG.error("Land outline stopped for this session", error);
		}
	}

	private static void closeTexture() {
		if (white != null) {
			white.close();
			white = null;
		}
	}

	public static synchronized void close() {
		// close holds the class lock that the loader takes while publishing, and sets stopped
		// before data is cleared.
		stopped = true;
		data = null;
		closeTexture();
	}
}
