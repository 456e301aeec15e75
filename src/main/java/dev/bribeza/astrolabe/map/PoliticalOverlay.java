/*
 * Draws a political map over the Xaero world map and minimap: region fills in a plain colour or
 * textured with a flag, plus border lines in two passes. A background load parses the political
 * file and publishes the data together with its spatial index. Each frame prefers the
 * terrain-corrected data and index from TerrainCorrections when a frame is active. Both render
 * entry points make their own checks, then share draw, which batches quads through the
 * renderer-specific begin function and flushes them in a finally block. A runtime failure while
 * drawing, or a call to close(), turns the overlay off for the rest of the session.
 */
package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.FlagCatalog;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import xaero.map.MapProcessor;
import xaero.map.graphics.CustomRenderTypes;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.GuiMap;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/** Political borders plus territory fills over the renderable part of the world map. */
public final class PoliticalOverlay {
    /**
     * Parsed political data, written by the loader thread and cleared by close(); volatile so
     * render threads see the whole object once it is published.
     */
    private static volatile PoliticalData data;
    /** Spatial index of the base map, used only as a fallback when no terrain frame is active. */
    private static volatile PoliticalIndex baseIndex;
    /**
     * Set by close() and never cleared, so it also stops a late load from publishing.
     */
    private static volatile boolean stopped;
    /**
     * A 1x1 opaque white texture, created on first draw; untextured fills and borders bind it and
     * take their colour from vertex colours.
     */
    private static DynamicTexture white;
    /**
     * Set when draw throws; available() then stays false, so nothing is drawn again this session.
     */
    private static boolean failed;

    private PoliticalOverlay() {}

    /** The loaded political data without terrain corrections. */
    static PoliticalData source() {
        return data;
    }

    /**
     * True only after a load has published data and while neither close() nor a draw failure has
     * happened.
     */
    public static boolean available() {
        return data != null && !stopped && !failed;
    }

    /** Loads the political map file on a background thread. */
    public static void initialize(Path path) {
        Thread.ofVirtual().name("Astrolabe political map load").start(() -> {
            // A missing file leaves the overlay unavailable and logs nothing.
            if (!Files.isRegularFile(path)) return;
            try (InputStream input = Files.newInputStream(path)) {
                // Reads one byte past the 16 MiB limit so an oversized file is detected without
                // reading all of it; a file of exactly 16 MiB still loads.
                byte[] bytes = input.readNBytes(16 * 1024 * 1024 + 1);
                if (bytes.length > 16 * 1024 * 1024) throw new IllegalArgumentException("Political map file too large");
                PoliticalData loaded = PoliticalData.parse(new String(bytes, StandardCharsets.UTF_8));
                PoliticalIndex index = new PoliticalIndex(loaded);
                // The index is published before the data, and only while close() has not run, so a
                // load that finishes after shutdown never brings state back; the lock keeps close()
                // from running between the check and the assignments.
                synchronized (PoliticalOverlay.class) {
                    if (!stopped) {
                        baseIndex = index;
                        data = loaded;
                        AstrolabeClient.LOG.info("Loaded political map: {} regions, {} borders",
                            loaded.regions().size(), loaded.borders().size());
                    }
                }
            } catch (Exception error) {
                // Parse or index errors and the size limit end up here, and the overlay stays
                // unavailable.
                AstrolabeClient.LOG.warn("Could not load political map", error);
            }
        });
    }

    public static void render(GuiMap map, Matrix4f pose, double cameraX, double cameraZ,
            double scale, MultiTextureRenderTypeRendererProvider renderers) {
        // When a terrain-corrected frame exists it supplies both the data and the index, so the
        // two always match; otherwise the base pair is used.
        TerrainGeometry.Result correction = TerrainCorrections.frame();
        PoliticalData document = correction == null ? data : correction.political();
        PoliticalIndex index = correction == null ? baseIndex : correction.index();
        MapSettings settings = MapSettings.get();
        if (document == null || index == null || !available() || !settings.politicalMap || !WorldContext.allowed()) return;
        if (renderers == null) return;

        MapProcessor processor = map.getMapProcessor();
        MapWorld world = processor == null ? null : processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        // Only the overworld is drawn, and only when the world context also shows it in that
        // dimension.
        if (dimension == null || !Level.OVERWORLD.equals(dimension.getDimId())
                || !WorldContext.shownIn(dimension.getDimId())) return;

        Window window = Minecraft.getInstance().getWindow();
        // The window's pixel size and the map scale give the visible chunk range; null means a
        // non-finite camera, a non-positive scale or an empty window.
        RenderViewport viewport = RenderViewport.world(cameraX, cameraZ, scale, window.getWidth(), window.getHeight());
        if (viewport == null) return;

        MultiTextureRenderTypeRenderer renderer = renderers.getRenderer(CustomRenderTypes.GUI_NEAREST);
        // The finally flushes whatever draw queued, even if draw returned early or failed partway.
        try {
            draw(pose, cameraX, cameraZ, scale, viewport, renderer::begin);
        } finally {
            renderers.draw(renderer);
        }
    }

    /** The minimap has a different renderer; it supplies that frame's transform and visible tile bounds. */
    static void renderMinimap(Matrix4f pose, double cameraX, double cameraZ, double scale,
            RenderViewport viewport, xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider renderers) {
        // Unlike render, this path checks no overworld id here and relies on the minimap's
        // dimension check and on the viewport the caller passes.
        if (!available() || !MapSettings.get().politicalMap || renderers == null
                || !MinimapOverlay.politicalDimensionShown() || !Double.isFinite(scale) || scale <= 0.0) return;
        xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer renderer =
            renderers.getRenderer(xaero.common.graphics.CustomRenderTypes.GUI_NEAREST);
        try {
            draw(pose, cameraX, cameraZ, scale, viewport, renderer::begin);
        } finally {
            renderers.draw(renderer);
        }
    }

    private static void draw(Matrix4f pose, double cameraX, double cameraZ, double scale,
            RenderViewport viewport, Function<GpuTextureView, BufferBuilder> begin) {
        TerrainGeometry.Result correction = TerrainCorrections.frame();
        PoliticalData document = correction == null ? data : correction.political();
        PoliticalIndex index = correction == null ? baseIndex : correction.index();
        MapSettings settings = MapSettings.get();
        // Checked again because renderMinimap reaches this point without looking at the data or
        // the index.
        if (document == null || index == null || !available() || !settings.politicalMap) return;
        // Viewport fields are inclusive chunk indices, so the right and bottom edges add one chunk
        // before the conversion to blocks; chunks 2 to 3 give blocks 32 to 64.
        double leftX = viewport.minX() * 16.0;
        double topZ = viewport.minZ() * 16.0;
        double rightX = (viewport.maxX() + 1L) * 16.0;
        double bottomZ = (viewport.maxZ() + 1L) * 16.0;
        try {
            if (white == null) {
                NativeImage pixel = new NativeImage(1, 1, false);
                pixel.setPixel(0, 0, 0xFFFFFFFF);
                white = new DynamicTexture(() -> "astrolabe_political_map", pixel);
                white.upload();
            }

            BufferBuilder quads = null;
            // The index returns region triangles for the block rectangle, and each one is tested
            // against the exact rectangle below.
            List<PoliticalIndex.Paint> paints = index.paints(leftX, topZ, rightX, bottomZ);
            Snapshot snapshot = TerritoryStore.get();
            // In flag style the flag atlas and the detail textures are prepared from the current
            // territory snapshot before any lookup.
            if (settings.politicalStyle == MapSettings.PoliticalStyle.FLAGS) {
                PoliticalFlags.preload(snapshot.atlas().flags());
                FlagDetailTextures.snapshot(snapshot);
            }

            // Triangles are grouped by region id in the order they are first seen, so each region
            // needs one texture binding and regions draw in the index's paint order.
            LinkedHashMap<Integer, List<PoliticalData.Triangle>> groups = new LinkedHashMap<>();
            HashMap<Integer, PoliticalData.Region> seen = new HashMap<>();
            for (PoliticalIndex.Paint paint : paints) {
                PoliticalData.Triangle triangle = paint.triangle();
                if (!triangle.overlaps(leftX, topZ, rightX, bottomZ)) continue;
                seen.putIfAbsent(paint.region().id(), paint.region());
                groups.computeIfAbsent(paint.region().id(), ignored -> new ArrayList<>()).add(triangle);
            }
            for (Map.Entry<Integer, List<PoliticalData.Triangle>> entry : groups.entrySet()) {
                PoliticalData.Region region = seen.get(entry.getKey());
                // The bounds cover the region's whole extent, not just its visible part, so a
                // flag's placement does not depend on what is on screen.
                PoliticalIndex.Bounds bounds = index.bounds(region.id());
                // A user override from cycleNation wins over the region's own nation; an empty
                // override means no nation.
                String nation = settings.politicalNations.getOrDefault(region.id(), region.nation());

                // In border-only style no fill is drawn and only the border passes below produce
                // output.
                if (settings.politicalStyle == MapSettings.PoliticalStyle.BORDERS) continue;
                FlagCatalog.Flag flag = settings.politicalStyle == MapSettings.PoliticalStyle.FLAGS
                    ? snapshot.atlas().flags().nation(nation) : null;
                // When no flag entry is found, the fill falls back to the white texture with the
                // full 0 to 1 UV range.
                PoliticalFlags.Entry flagTexture = PoliticalFlags.get(flag);
                DynamicTexture texture = flagTexture == null ? null : flagTexture.texture();
                float u = flagTexture == null ? 0.0F : flagTexture.u();
                float v = flagTexture == null ? 0.0F : flagTexture.v();
                float width = flagTexture == null ? 1.0F : flagTexture.width();
                float height = flagTexture == null ? 1.0F : flagTexture.height();
                if (texture != null) {
                    // The requested size is the region's larger side in blocks times the scale; a
                    // region 200 blocks wide at scale 0.5 asks for about 100.
                    DynamicTexture fullSize = FlagDetailTextures.get(flag.mapImage().hash(),
                        Math.max(bounds.right() - bounds.left(), bounds.bottom() - bounds.top()) * scale);
                    if (fullSize != null) {
                        // A dedicated full image replaces the atlas cell, so the UV window is
                        // reset to the whole texture.
                        texture = fullSize;
                        u = 0.0F;
                        v = 0.0F;
                        width = 1.0F;
                        height = 1.0F;
                    }
                }
                // -1 means no override: FLAT uses the configured colour, NATION uses the nation's
                // colour when it has a name, and otherwise the region keeps its own colour.
                int override = settings.politicalColor == MapSettings.PoliticalColor.FLAT
                    ? settings.politicalFlatColor
                    : settings.politicalColor == MapSettings.PoliticalColor.NATION && !nation.isEmpty()
                    ? ClaimPainter.nationColor(nation) : -1;
                // Override channels are unpacked from 0xRRGGBB into floats from 0 to 1; 0x3366CC
                // gives red 0.2, green 0.4 and blue 0.8.
                float red = override < 0 ? region.red() : ((override >> 16) & 0xFF) / 255.0F;
                float green = override < 0 ? region.green() : ((override >> 8) & 0xFF) / 255.0F;
                float blue = override < 0 ? region.blue() : (override & 0xFF) / 255.0F;
                // Flags and plain fills have separate opacity settings, both given as percentages.
                float opacity = (texture == null ? settings.politicalFillOpacity : settings.politicalFlagOpacity) / 100.0F;
                // A fully transparent fill is skipped before any batch is begun for it.
                if (opacity == 0.0F) continue;
                // Each region begins a new batch bound to its own texture.
                quads = begin.apply(texture == null ? white.getTextureView() : texture.getTextureView());
                // Both sizes are at least one block, so a degenerate region never divides by zero
                // in the UV mapping.
                double sourceWidth = bounds == null ? 1.0 : Math.max(1.0F, bounds.right() - bounds.left());
                double sourceHeight = bounds == null ? 1.0 : Math.max(1.0F, bounds.bottom() - bounds.top());
                // The box is widened on one axis to the flag's aspect ratio, so the flag covers
                // the region without distortion; a 100x100 region with a 2:1 flag gets a 200x100
                // box, which crops the flag's sides.
                if (texture != null) {
                    double sourceAspect = (double) flag.mapImage().width() / flag.mapImage().height();
                    if (sourceWidth / sourceHeight < sourceAspect) sourceWidth = sourceHeight * sourceAspect;
                    else sourceHeight = sourceWidth / sourceAspect;
                }
                // The box is centred on the region's bounds; with bounds from 0 to 100 and a width
                // of 200 it starts at -50.
                double left = bounds == null ? 0.0 : (bounds.left() + bounds.right() - sourceWidth) / 2.0;
                double top = bounds == null ? 0.0 : (bounds.top() + bounds.bottom() - sourceHeight) / 2.0;
                for (PoliticalData.Triangle triangle : entry.getValue()) {
                    // The batch takes quads, so each triangle is sent as a quad whose fourth
                    // corner repeats the third, which collapses it back to the triangle.
                    for (int corner = 0; corner < 4; corner++) {
                        double x = corner == 0 ? triangle.ax() : corner == 1 ? triangle.bx() : triangle.cx();
                        double z = corner == 0 ? triangle.az() : corner == 1 ? triangle.bz() : triangle.cz();
                        // Positions are made relative to the camera before the float cast, which
                        // keeps them small far from the world origin; textured vertices are white
                        // so the flag shows its own colours.
                        quads.addVertex(pose, (float) (x - cameraX), (float) (z - cameraZ), 0.0F)
                            .setColor(texture == null ? red : 1.0F, texture == null ? green : 1.0F,
                                texture == null ? blue : 1.0F, opacity)
                            .setUv(texture == null ? 0.0F : u + width * (float) ((x - left) / sourceWidth),
                                texture == null ? 0.0F : v + height * (float) ((z - top) / sourceHeight));
                    }
                }
            }
            // Fill batches are not reused; the border passes lazily begin one new white batch,
            // which both passes share.
            quads = null;

            // Two passes: a wide dark outline, then a narrower light line on top.
            for (int pass = 0; pass < 2 && settings.politicalBorders && settings.politicalBorderOpacity > 0; pass++) {
                // Border width is a percentage of screen pixels and is turned into blocks by
                // dividing by the scale; at width 100 and scale 2, the half-width is 0.775 blocks
                // in pass 0 and 0.325 in pass 1.
                float half = (float) ((pass == 0 ? 1.55 : 0.65) * settings.politicalBorderWidth / 100.0 / scale);
                // The query rectangle grows by the half-width so that a line just outside the view
                // still draws the part that reaches into it.
                for (CoastlineData.Segment edge : index.borders(
                    leftX - half, topZ - half, rightX + half, bottomZ + half)) {
                    if (!edge.overlaps(leftX - half, topZ - half, rightX + half, bottomZ + half)) continue;
                    // Begun only when some edge is visible, so an empty view starts no batch.
                    if (quads == null) quads = begin.apply(white.getTextureView());

                    // Each segment becomes a quad offset by the half-width along its normal on
                    // both sides.
                    float normalX = edge.nx() * half;
                    float normalZ = edge.nz() * half;
                    double ax = edge.x1() - cameraX;
                    double az = edge.z1() - cameraZ;
                    double bx = edge.x2() - cameraX;
                    double bz = edge.z2() - cameraZ;
                    float red = pass == 0 ? 0.06F : 0.95F;
                    float green = pass == 0 ? 0.05F : 0.86F;
                    float blue = pass == 0 ? 0.03F : 0.61F;
                    float alpha = (pass == 0 ? 0.85F : 0.95F) * settings.politicalBorderOpacity / 100.0F;
                    vertex(quads, pose, ax - normalX, az - normalZ, red, green, blue, alpha);
                    vertex(quads, pose, bx - normalX, bz - normalZ, red, green, blue, alpha);
                    vertex(quads, pose, bx + normalX, bz + normalZ, red, green, blue, alpha);
                    vertex(quads, pose, ax + normalX, az + normalZ, red, green, blue, alpha);
                }
            }
        } catch (RuntimeException error) {
            // Any runtime failure in drawing turns the overlay off for the session and frees the
            // white texture instead of retrying each frame.
            failed = true;
            closeTexture();
            AstrolabeClient.LOG.error("Political map stopped for this session", error);
        }
    }

    public record Link(int id, String nation, String method, double share, List<String> candidates) {}

    public static List<Link> links() {
        PoliticalData document = data;
        if (document == null) return List.of();
        // Reports each region's own nation, not any user override, sorted by nation name ignoring
        // case and then by id.
        return document.regions().stream()
            .map(region -> new Link(region.id(), region.nation(), region.match(), region.share(), region.candidates()))
            .sorted(Comparator.comparing(Link::nation, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(Link::id))
            .toList();
    }

    public static void cycleNation(int regionId) {
        PoliticalData document = data;
        if (document == null) return;
        PoliticalData.Region region = document.regions().stream()
            .filter(candidate -> candidate.id() == regionId).findFirst().orElse(null);
        if (region == null) return;
        MapSettings settings = MapSettings.get();
        ArrayList<String> choices = new ArrayList<>();
        // null stands for no override, so cycling can return to the region's default nation.
        choices.add(null);
        choices.addAll(region.candidates());
        for (Snapshot.NationView nation : TerritoryStore.get().nations()) {
            // Known nations come after the region's candidates, skipping names already in the
            // list.
            if (!choices.contains(nation.name())) choices.add(nation.name());
        }
        // The empty string comes last and means explicitly no nation.
        choices.add("");

        // An override that is no longer in the list gives index -1, so the next step wraps to 0
        // and clears it.
        int current = settings.politicalNations.containsKey(regionId)
            ? choices.indexOf(settings.politicalNations.get(regionId)) : 0;
        // Wraps around after the last choice; with no override, the first call picks choices[1].
        String next = choices.get((current + 1) % choices.size());
        if (next == null) settings.politicalNations.remove(regionId);
        else settings.politicalNations.put(regionId, next);
    }

    /**
     * A border vertex with UV fixed at 0,0, which samples the single white pixel so the colour
     * comes from the vertex.
     */
    private static void vertex(BufferBuilder quads, Matrix4f pose, double x, double z,
            float red, float green, float blue, float alpha) {
        quads.addVertex(pose, (float) x, (float) z, 0.0F)
            .setColor(red, green, blue, alpha)
            .setUv(0.0F, 0.0F);
    }

    /**
     * Also reached from the failure path in draw; the null check covers a texture that was never
     * created or is already closed.
     */
    private static void closeTexture() {
        if (white != null) {
            white.close();
            white = null;
        }
    }

    /**
     * Holds the class lock that the loader also takes, so a load either publishes before this
     * clears the data or sees stopped and drops its result.
     */
    public static synchronized void close() {
        stopped = true;
        data = null;
        baseIndex = null;
        PoliticalFlags.close();
        closeTexture();
    }
}
