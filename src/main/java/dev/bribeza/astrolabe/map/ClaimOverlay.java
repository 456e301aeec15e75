/*
 * Paints claimed chunks into per-chunk textures and draws them on the world map, with border quads
 * and nation flag quads. render is the entry point. It checks the current dimension and calls
 * prepare, which rebuilds or reuses a TextureFrame for the current Snapshot and repaints queued
 * claims. It then collects cached border Lines for the visible chunk range, draws the flag layer
 * when politicalFlagsVisible is false, and draws the fill quad and borders through drawWith. All
 * state is static and shared: markDirty and markAllDirty queue repaints and bump revision, and a
 * RuntimeException in render calls fail, which disables the overlay and frees its textures.
 */
package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.graphics.CustomRenderTypes;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.GuiMap;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/** World map claim overlay: one textured fill quad plus cached border quads. */
public final class ClaimOverlay {
        /**
         * Claim ids whose pixels must be repainted on the next prepare; both prepare and close
         * empty it.
         */
        private static final IntOpenHashSet changed = new IntOpenHashSet();
        /**
         * Current per-chunk texture set. It is null until prepare succeeds and again after close,
         * so matchingView, worldX and worldZ need a successful prepare first.
         */
        private static TextureFrame textures;
        /**
         * Forces a clear and repaint of every claim on the next prepare; it starts true and close
         * sets it again.
         */
        private static boolean repaint = true;
        /**
         * Set by fail; once true, render and readyForCurrentDimension return early, and nothing in
         * this class clears it.
         */
        private static boolean disabled;
    /**
     * Bumped by every dirty mark and stored in LineKey, so any claim change makes the cached
     * border lines rebuild.
     */
    private static long revision;
    /**
     * Key and content of the last collectLines result; the same Lines instance is refilled on each
     * rebuild, so a caller that kept an earlier result sees it change.
     */
    private static LineKey lineKey;
    private static Lines lineCache;
    /**
     * STANDARD gives every border edge the outer width; WORLD_MAP thins edges between two claims
     * of the same nation (see edgeWidth).
     */
    enum BorderMode { STANDARD, WORLD_MAP }

    private ClaimOverlay() {
    }

    public static void markAllDirty() {
        // A full repaint replaces per-claim work, but revision still increments so the line cache
        // is dropped too.
        repaint = true;
        revision++;
    }

    public static void markDirty(int id) {
        // Negative ids are ignored without bumping revision; a duplicate id collapses in the set
        // but still bumps revision.
        if (id < 0) return;
        changed.add(id);
        revision++;
    }

    /**
     * Draws in block units relative to (x0, z0): the frame's corner lands at worldX() - x0, and
     * border lines use the same origin. Any RuntimeException goes to fail, so the error is logged
     * once and later frames return early.
     */
    public static void render(GuiMap screen, Matrix4f pose, double x0, double z0, double scale,
            MultiTextureRenderTypeRendererProvider provider) {
        if (disabled || !MapSettings.get().worldMap || provider == null) return;
        Window window = Minecraft.getInstance().getWindow();
        RenderViewport viewport = RenderViewport.world(
                x0, z0, scale, window.getWidth(), window.getHeight());
        if (viewport == null) return;
        try {
            MapProcessor processor = screen.getMapProcessor();
            MapWorld world = processor == null ? null : processor.getMapWorld();
            MapDimension dimension = world == null ? null : world.getCurrentDimension();
            // Any null in the processor, world, dimension chain, or a dimension ClaimPainter does
            // not report active, skips drawing.
            if (dimension == null || !ClaimPainter.active(dimension.getDimId())) return;
            Snapshot snapshot = TerritoryStore.get();
            // prepare returns false only when a new snapshot has no chunk bounds; it also repaints
            // queued claims before anything is drawn.
            if (!prepare(snapshot)) return;
            FlagDetailTextures.snapshot(snapshot);

            float width = borderWidth(scale);
            Lines lines = collectLines(snapshot, x0, z0, viewport.minX(), viewport.maxX(),
                    viewport.minZ(), viewport.maxZ(), width, BorderMode.WORLD_MAP);
            // Offset in blocks of the frame's first chunk from the map origin; the flag layer and
            // fill quad are both positioned from it.
            float x = (float) (worldX() - x0);
            float z = (float) (worldZ() - z0);
            // The flag layer goes through the bilinear renderer only while politicalFlagsVisible
            // is false; matchingView below picks the fill texture from the same test.
            if (!politicalFlagsVisible()) {
                MultiTextureRenderTypeRenderer plain =
                        provider.getRenderer(CustomRenderTypes.GUI_BILINEAR);
                drawFlagLayer(plain, provider::draw, pose, x, z,
                        viewport.minX(), viewport.maxX(), viewport.minZ(),
                        viewport.maxZ(), scale);
            }

            // The fill texture holds one texel per chunk and drawWith stretches each texel over 16
            // blocks.
            MultiTextureRenderTypeRenderer renderer = provider.getRenderer(CustomRenderTypes.GUI_NEAREST);
            drawWith(renderer, provider::draw, pose, matchingView(), x, z, lines, viewport.minX(),
                    viewport.maxX(), viewport.minZ(), viewport.maxZ());
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    static boolean politicalFlagsVisible() {
        MapSettings settings = MapSettings.get();
        // All four conditions must hold; an opacity of zero counts as hidden.
        return settings.politicalMap
                && settings.politicalStyle == MapSettings.PoliticalStyle.FLAGS
                && settings.politicalFlagOpacity > 0
                && PoliticalOverlay.available();
    }

    static float borderWidth(double scale) {
        // Width is 2 / scale, floored at 1/16; a non-finite or non-positive scale falls back to 2.
        // Example: scale 0.5 gives 4, scale 4 gives 0.5, and scale 64 gives 0.03125, which is
        // raised to 0.0625.
        if (!Double.isFinite(scale) || scale <= 0) return 2f;
        return (float) Math.clamp(2.0 / scale, 1.0d / 16.0d, Float.MAX_VALUE);
    }

    /**
     * Edge codes: 1 is z - 1, 2 is x + 1, 3 is z + 1, 4 is x - 1. This is true only when both
     * chunks are claimed, by different claims, whose nationOf results are the same object; an
     * unclaimed chunk or a claim with no nation gives false.
     */
    static boolean sameNationBoundary(
            Snapshot snapshot, int chunkX, int chunkZ, int edge) {
        int id = snapshot.claimAt(chunkX, chunkZ);
        if (id < 0) return false;
        Snapshot.NationView nation = snapshot.nationOf(id);
        if (nation == null) return false;
        int nx = chunkX + (edge == 2 ? 1 : edge == 4 ? -1 : 0);
        int nz = chunkZ + (edge == 3 ? 1 : edge == 1 ? -1 : 0);
        int neighbour = snapshot.claimAt(nx, nz);
        return neighbour >= 0
                && neighbour != id
                && snapshot.nationOf(neighbour) == nation;
    }

    /**
     * In WORLD_MAP mode an internal nation edge is capped at 2: an outer width of 4 at scale 0.5
     * becomes 2, while an outer width of 0.5 stays 0.5.
     */
    static float edgeWidth(Snapshot snapshot, int x, int z, int edge,
            float outerWidth, BorderMode mode) {
        if (mode == BorderMode.STANDARD) return outerWidth;
        boolean internal = sameNationBoundary(snapshot, x, z, edge);
        return internal ? Math.min(2f, outerWidth) : outerWidth;
    }

    /**
     * Runs the same dimension checks as render, but through the current session; prepare's rebuild
     * and repaint happen here too, so a true result means textures is ready.
     */
    static boolean readyForCurrentDimension() {
        if (disabled) return false;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapWorld world = processor == null ? null : processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        return dimension != null
                && ClaimPainter.active(dimension.getDimId())
                && prepare(TerritoryStore.get());
    }

    static GpuTextureView matchingView() {
        // Needs textures non-null; the colour texture is created the first time this picks it.
        return politicalFlagsVisible() ? textures.colorView() : plainView();
    }

    static GpuTextureView plainView() {
        return textures.view(true);
    }

    static float worldX() {
        // Converts a chunk to a block coordinate, e.g. chunk -3 gives -48.
        return textures.x * 16f;
    }

    static float worldZ() {
        return textures.z * 16f;
    }

    static <R> void drawWith(R renderer, Consumer<R> drawer, Matrix4f pose,
            GpuTextureView fill, float x, float z, Lines lines) {
        // The extreme int limits leave the frame's own bounds as the drawn range.
        drawWith(renderer, drawer, pose, fill, x, z, lines,
                Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Draws the visible part of the frame as one quad, then the border Lines with the 1x1 white
     * texture tinted per quad. The cull range is clamped to the frame bounds, and texture
     * coordinates cover only that part. Example: frame x -10, maxX 9, width 20, cull 0..30 gives
     * minX 0, maxX 9, u 10 and span 10, so the quad starts 160 blocks right of x, is 160 wide, and
     * runs u from 0.5 to 1.0.
     */
    static <R> void drawWith(R renderer, Consumer<R> drawer, Matrix4f pose,
            GpuTextureView fill, float x, float z, Lines lines,
            int cullMinX, int cullMaxX, int cullMinZ, int cullMaxZ) {
        // Always hand the borrowed renderer back, even when nothing was drawn.
        try {
            if (textures == null) return;
            int minX = Math.max(cullMinX, textures.x);
            int minZ = Math.max(cullMinZ, textures.z);
            int maxX = Math.min(cullMaxX, textures.maxX);
            int maxZ = Math.min(cullMaxZ, textures.maxZ);
            // When the cull range misses the frame, nothing is begun, but the finally block still
            // hands the renderer to drawer.
            if (minX > maxX || minZ > maxZ) return;
            float u = minX - textures.x;
            float v = minZ - textures.z;
            float spanChunksX = maxX - minX + 1f;
            float spanChunksZ = maxZ - minZ + 1f;
            BufferBuilder buffer = begin(renderer, fill);
            quad(buffer, pose, x + u * 16f, z + v * 16f, spanChunksX * 16f,
                    spanChunksZ * 16f, u / textures.width, v / textures.height,
                    (u + spanChunksX) / textures.width, (v + spanChunksZ) / textures.height,
                    1f, 1f, 1f, 1f);
            // Line positions are already relative to the origin given to collectLines, so they are
            // emitted without the x, z offset.
            if (lines != null && !lines.isEmpty()) lines.emit(
                    begin(renderer, textures.white.getTextureView()), pose);
        } finally {
            drawer.accept(renderer);
        }
    }

    static <R> void drawFlagLayer(R renderer, Consumer<R> drawer, Matrix4f pose,
            float x, float z, int cullMinX, int cullMaxX, int cullMinZ, int cullMaxZ) {
        drawFlagLayer(renderer, drawer, pose, x, z, cullMinX, cullMaxX,
                cullMinZ, cullMaxZ, 0);
    }

    /**
     * Draws each flag region's runs as textured quads with per-claim opacity, culled to a chunk
     * range; scale only sizes the detail texture request, and the shorter overload passes 0.
     */
    static <R> void drawFlagLayer(R renderer, Consumer<R> drawer, Matrix4f pose,
            float x, float z, int cullMinX, int cullMaxX, int cullMinZ, int cullMaxZ,
            double scale) {
        try {
            RenderViewport viewport = new RenderViewport(
                    cullMinX, cullMaxX, cullMinZ, cullMaxZ);
            if (viewport.empty()) return;
            for (NationFlagMap.Region region : ClaimPainter.flags().regions()) {
                if (!viewport.overlaps(region.minX(), region.minZ(),
                        region.maxX() - region.minX() + 1,
                        region.maxZ() - region.minZ() + 1)) continue;
                DynamicTexture flag = NationFlagMaps.texture(region.asset());
                // Without a frame there is no chunk origin to place runs from, so the region is
                // skipped.
                if (flag == null || textures == null) continue;
                BufferBuilder buffer = null;
                for (NationFlagMap.Run run : region.runs()) {
                    if (!viewport.overlaps(run.x(), run.z(),
                            run.length(), run.height())) continue;
                    // Runs whose claim has zero opacity add no vertices.
                    float opacity = ClaimPainter.flagOpacity(run.claim());
                    if (opacity <= 0f) continue;
                    // The buffer begins lazily, so a region with no visible run opens no batch for
                    // its texture.
                    if (buffer == null) {
                        // The requested size is the region's larger side in blocks times scale,
                        // e.g. an 8 by 5 chunk region at scale 2 asks for 256; if no detail
                        // texture comes back, the base flag texture is used.
                        DynamicTexture texture = FlagDetailTextures.get(region.asset(),
                                Math.max(region.placement().width(),
                                        region.placement().height()) * 16d * scale);
                        buffer = begin(renderer, (texture == null ? flag : texture)
                                .getTextureView());
                    }
                    // Run corners in blocks, measured from the frame's first chunk and offset by
                    // x, z like the fill quad.
                    float ax = x + (run.x() - textures.x) * 16f;
                    float az = z + (run.z() - textures.z) * 16f;
                    float bx = ax + run.length() * 16f;
                    float bz = az + run.height() * 16f;
                    // Corners go (ax, bz), (bx, bz), (bx, az), (ax, az), the same order as quad(),
                    // each with its own UV from the run.
                    buffer.addVertex(pose, ax, bz, 0f).setColor(1f, 1f, 1f, opacity)
                            .setUv(run.uLeft(), run.vLeft());
                    buffer.addVertex(pose, bx, bz, 0f).setColor(1f, 1f, 1f, opacity)
                            .setUv(run.u1(), run.v1());
                    buffer.addVertex(pose, bx, az, 0f).setColor(1f, 1f, 1f, opacity)
                            .setUv(run.uRight(), run.vRight());
                    buffer.addVertex(pose, ax, az, 0f).setColor(1f, 1f, 1f, opacity)
                            .setUv(run.u0(), run.v0());
                }
            }
        } finally {
            drawer.accept(renderer);
        }
    }

    private static BufferBuilder begin(Object renderer, GpuTextureView view) {
        // World map renderers begin directly; any other renderer type is handed to
        // MinimapOverlay.begin.
        if (renderer instanceof MultiTextureRenderTypeRenderer multi) {
            return multi.begin(view);
        }
        return MinimapOverlay.begin(renderer, view);
    }

    /**
     * Brings textures in line with snapshot and paints queued claims. A new snapshot object with
     * the same geometry keeps the frame and only swaps the reference, while different geometry
     * closes and reallocates it; both cases force a full repaint.
     */
    private static boolean prepare(Snapshot snapshot) {
        if (textures == null || snapshot != textures.snapshot) {
            int[] bounds = snapshot.chunkBounds();
            // The old frame and its snapshot stay as they were, so the next call tries again.
            if (bounds == null) return false;
            if (textures == null || !snapshot.sameGeometry(textures.snapshot)) {
                close();
                textures = new TextureFrame(snapshot, bounds);
            } else {
                textures.snapshot = snapshot;
            }
            repaint = true;
        }
        // Same snapshot and nothing queued: no painting and no upload flags set.
        if (!repaint && changed.isEmpty()) return true;
        if (repaint) {
            // A full repaint clears both textures to transparent first, so chunks that are no
            // longer claimed lose their old colours.
            textures.bordered.getPixels()
                    .fillRect(0, 0, textures.width, textures.height, 0);
            textures.plain.getPixels()
                    .fillRect(0, 0, textures.width, textures.height, 0);
            for (int id = 0; id < snapshot.claims().size(); id++) {
                textures.paint(id);
            }
        } else {
            IntIterator it = changed.iterator();
            while (it.hasNext()) {
                int id = it.nextInt();
                // Ids at or past the current claim count are skipped.
                if (id < snapshot.claims().size()) {
                    textures.paint(id);
                }
            }
        }
        // Uploads happen later in view; the queue and the repaint flag are reset only after
        // painting completes.
        textures.plainDirty = true;
        textures.borderedDirty = true;
        changed.clear();
        repaint = false;
        return true;
    }

    static Lines collectLines(Snapshot snapshot, double x0, double z0,
            int cullMinX, int cullMaxX, int cullMinZ, int cullMaxZ, float width) {
        // Uses STANDARD mode, so every border edge gets the full width.
        return collectLines(snapshot, x0, z0, cullMinX, cullMaxX,
                cullMinZ, cullMaxZ, width, BorderMode.STANDARD);
    }

    /**
     * Collects border quads for the viewport by walking only the border-chunk
     * buckets it covers. The result is cached until the snapshot, revision,
     * viewport, width or mode changes.
     */
    static Lines collectLines(Snapshot snapshot, double x0, double z0,
            int cullMinX, int cullMaxX, int cullMinZ, int cullMaxZ, float width,
            BorderMode mode) {
        // A non-finite origin or non-positive width yields the shared Lines emptied and with no
        // key, so the next valid call rebuilds.
        if (!Double.isFinite(x0) || !Double.isFinite(z0) || !Float.isFinite(width) || width <= 0f) {
            if (lineCache == null) lineCache = new Lines();
            lineCache.clear();
            lineKey = null;
            return lineCache;
        }
        // Cache hit: same snapshot object, revision, cull range, width and mode; a changed origin
        // only shifts positions in place.
        if (lineKey != null && lineKey.matches(snapshot, revision,
                cullMinX, cullMaxX, cullMinZ, cullMaxZ, width, mode)) {
            lineCache.origin(x0, z0);
            return lineCache;
        }
        Lines result = lineCache == null ? new Lines() : lineCache;
        result.clear();
        int[] bounds = snapshot.chunkBounds();
        // A snapshot with no bounds caches an empty result under its key.
        if (bounds == null) {
            result.origin(x0, z0);
            lineKey = new LineKey(snapshot, revision, cullMinX, cullMaxX,
                    cullMinZ, cullMaxZ, width, mode);
            lineCache = result;
            return result;
        }
        // The cull range is narrowed to the snapshot bounds before bucketing.
        RenderViewport viewport = new RenderViewport(
                cullMinX, cullMaxX, cullMinZ, cullMaxZ).intersect(bounds);
        int[] paint = new int[5];
        if (!viewport.empty()) {
            // Border chunks are bucketed in 32-chunk cells; >> 5 floors, so chunk -1 is in cell -1
            // and chunks 0 to 31 are in cell 0.
            for (int cellZ = viewport.minZ() >> 5; cellZ <= viewport.maxZ() >> 5; cellZ++) {
                for (int cellX = viewport.minX() >> 5; cellX <= viewport.maxX() >> 5; cellX++) {
                    for (long key : snapshot.borderChunks(cellX, cellZ)) {
                        int x = Snapshot.keyX(key);
                        int z = Snapshot.keyZ(key);
                        // A cell can reach past the viewport, so each chunk is tested again.
                        if (!viewport.overlaps(x, z, 1, 1)) continue;
                        // paint[0] receives the chunk's own colour and paint[1..4] the colour
                        // across edges 1 to 4; a chunk ClaimPainter rejects adds nothing.
                        if (!ClaimPainter.paint(x, z, paint)) continue;
                        for (int edge = 1; edge <= 4; edge++) {
                            // An edge is drawn only where the neighbour's value differs, coloured
                            // with that neighbour's value: paint {A, A, B, A, A} gives one quad on
                            // edge 2 in colour B.
                            if (paint[edge] == paint[0]) continue;
                            float edgeWidth = edgeWidth(snapshot, x, z,
                                    edge, width, mode);
                            if (edgeWidth <= 0f) continue;
                            result.addChunk(x, z, edge, edgeWidth, paint[edge]);
                        }
                    }
                }
            }
        }
        result.origin(x0, z0);
        lineKey = new LineKey(snapshot, revision, cullMinX, cullMaxX,
                cullMinZ, cullMaxZ, width, mode);
        lineCache = result;
        return result;
    }

    static void quad(BufferBuilder buffer,
            Matrix4f pose, float x, float z, float w, float h,
            float u0, float v0, float u1, float v1,
            float r, float g, float b, float a) {
        // Because v1 is paired with z + h, v increases along z, matching the texture's row order.
        buffer.addVertex(pose, x, z + h, 0f).setColor(r, g, b, a).setUv(u0, v1);
        buffer.addVertex(pose, x + w, z + h, 0f).setColor(r, g, b, a).setUv(u1, v1);
        buffer.addVertex(pose, x + w, z, 0f).setColor(r, g, b, a).setUv(u1, v0);
        buffer.addVertex(pose, x, z, 0f).setColor(r, g, b, a).setUv(u0, v0);
    }

    static void fail(RuntimeException error) {
        // The overlay stays off for the rest of the run, and textures are freed before the error
        // is logged.
        disabled = true;
        close();
        AstrolabeClient.LOG.error("Astrolabe claim rendering stopped for this session", error);
    }

    static void close() {
        // Frees the GPU textures and drops all cached state; repaint is set so a later prepare
        // builds from scratch, and disabled is left unchanged.
        if (textures != null) textures.close();
        textures = null;
        lineKey = null;
        lineCache = null;
        changed.clear();
        repaint = true;
    }

    /**
     * Textures cover the snapshot's chunk bounds at one pixel per chunk, and pixel (0, 0) is chunk
     * (x, z). plain holds fill colours, bordered holds edge colours, colors is a fill texture
     * built on first use, and white is a 1x1 pixel for tinted border quads.
     */
    private static final class TextureFrame implements AutoCloseable {
        /**
         * prepare replaces this in place when a new snapshot has the same geometry.
         */
        private Snapshot snapshot;
        private final int x;
        private final int z;
        private final int width;
        private final int height;
        private final int maxX;
        private final int maxZ;
        private final DynamicTexture bordered;
        private final DynamicTexture plain;
        private final DynamicTexture white;
        /**
         * Created by the first colorView call; from then on paint keeps it in step.
         */
        private DynamicTexture colors;
        private boolean colorsDirty = true;

        GpuTextureView colorView() {
            if (colors == null) {
                colors = new DynamicTexture(() -> "astrolabe_claim_colors", width, height, true);
                // A fresh texture is filled for every claim at once; later changes arrive through
                // paint.
                for (int id = 0; id < snapshot.claims().size(); id++) paintColors(id);
            }
            if (colorsDirty) {
                colors.upload();
                colorsDirty = false;
            }
            return colors.getTextureView();
        }

        void paintColors(int id) {
            for (long key : snapshot.chunksOf(id)) {
                int cx = Snapshot.keyX(key);
                int cz = Snapshot.keyZ(key);
                // Uses the paint variant with false; chunks it rejects become transparent.
                int pixel = ClaimPainter.paint(cx, cz, paint, false) ? ClaimColors.argb(paint[0]) : 0;
                colors.getPixels().setPixel(cx - x, cz - z, pixel);
            }
            colorsDirty = true;
        }

        /**
         * Scratch array for ClaimPainter.paint, shared by paint and paintColors and refilled for
         * each chunk.
         */
        private final int[] paint = new int[5];
        /**
         * Set by prepare after painting; view clears each flag on upload, so an unchanged texture
         * is not sent again.
         */
        private boolean plainDirty = true;
        private boolean borderedDirty = true;

        GpuTextureView view(boolean plain) {
            if (plain) {
                if (plainDirty) {
                    this.plain.upload();
                    plainDirty = false;
                }
                return this.plain.getTextureView();
            }
            if (borderedDirty) {
                bordered.upload();
                borderedDirty = false;
            }
            return bordered.getTextureView();
        }

        /**
         * bounds is {minX, minZ, maxX, maxZ} in chunks, inclusive. Sizes are computed as long
         * values so that a huge span throws from toIntExact instead of wrapping; -3..4 gives width
         * 8. If any allocation throws, the textures already made are closed before rethrowing.
         * white takes over solidImage, so the image is closed on its own only when white was never
         * built.
         */
        TextureFrame(Snapshot snapshot, int[] bounds) {
            this.snapshot = snapshot;
            x = bounds[0];
            z = bounds[1];
            maxX = bounds[2];
            maxZ = bounds[3];
            width = Math.toIntExact(bounds[2] - (long) x + 1L);
            height = Math.toIntExact(bounds[3] - (long) z + 1L);
            DynamicTexture bordered = null;
            DynamicTexture plain = null;
            DynamicTexture white = null;
            NativeImage solidImage = null;
            try {
                bordered = new DynamicTexture(() -> "astrolabe_claim_edges", width, height, true);
                plain = new DynamicTexture(() -> "astrolabe_claim_fill", width, height, true);
                solidImage = new NativeImage(1, 1, false);
                solidImage.setPixel(0, 0, 0xFFFFFFFF);
                white = new DynamicTexture(() -> "astrolabe_border_pixel", solidImage);
                white.upload();
            } catch (RuntimeException e) {
                if (bordered != null) bordered.close();
                if (plain != null) plain.close();
                if (white != null) white.close();
                else if (solidImage != null) solidImage.close();
                throw e;
            }
            this.bordered = bordered;
            this.plain = plain;
            this.white = white;
        }

        /**
         * Writes one claim's chunks. plain gets the chunk's own colour; bordered gets the first
         * differing neighbour colour in edge order 1 to 4, or the own colour if none differ;
         * rejected chunks get 0 in both. Example: {A, A, B, A, C} gives fill A and edge B.
         */
        void paint(int id) {
            if (colors != null) paintColors(id);
            for (long key : snapshot.chunksOf(id)) {
                int cx = Snapshot.keyX(key);
                int cz = Snapshot.keyZ(key);
                int fill = 0;
                int edge = 0;
                if (ClaimPainter.paint(cx, cz, paint)) {
                    fill = ClaimColors.argb(paint[0]);
                    edge = fill;
                    for (int i = 1; i <= 4; i++) {
                        if (paint[i] != paint[0]) {
                            edge = ClaimColors.argb(paint[i]);
                            break;
                        }
                    }
                }
                plain.getPixels().setPixel(cx - x, cz - z, fill);
                bordered.getPixels().setPixel(cx - x, cz - z, edge);
            }
        }

        @Override
        public void close() {
            // colors is closed only if colorView ever built it.
            bordered.close();
            if (colors != null) colors.close();
            plain.close();
            white.close();
        }
    }

    /** Directional border quads, packed into primitive parallel arrays. */
    static final class Lines {
        /**
         * Entry i uses rects[4i..4i+3] as x, z, width and height in origin-relative blocks,
         * together with colours[i], chunks[i] and edges[i].
         */
        private final FloatArrayList rects = new FloatArrayList();
        private final IntArrayList colours = new IntArrayList();
        private final LongArrayList chunks = new LongArrayList();
        private final ByteArrayList edges = new ByteArrayList();
        /**
         * NaN never equals any value, so after clear the next origin call always recomputes
         * positions.
         */
        private double originX = Double.NaN;
        private double originZ = Double.NaN;

        void clear() {
            rects.clear();
            colours.clear();
            chunks.clear();
            edges.clear();
            originX = Double.NaN;
            originZ = Double.NaN;
        }

        boolean isEmpty() {
            return colours.isEmpty();
        }

        void addChunk(int x, int z, int edge, float width, int colour) {
            // Odd edges (1, 3) become horizontal strips 16 wide and width tall, and even edges
            // become vertical strips; x and z stay 0 until origin runs. The chunk is packed with z
            // in the high half and x in the low half.
            boolean horizontal = (edge & 1) == 1;
            rects.add(0f);
            rects.add(0f);
            rects.add(horizontal ? 16f : width);
            rects.add(horizontal ? width : 16f);
            colours.add(colour);
            chunks.add(((long) z << 32) | (x & 0xffffffffL));
            edges.add((byte) edge);
        }

        void origin(double x0, double z0) {
            // An unchanged origin keeps the stored positions as they are.
            if (x0 == originX && z0 == originZ) return;
            originX = x0;
            originZ = z0;
            for (int i = 0; i < colours.size(); i++) {
                long key = chunks.getLong(i);
                int edge = edges.getByte(i);
                int index = i * 4;
                // The low 32 bits give chunk x and the high bits give z. Edges 2 and 3 sit against
                // the far side: chunk 2, x0 10, edge 2 and width 0.5 give 32 - 10 + 15.5 = 37.5.
                float blockX = (float) ((int) key * 16d - x0);
                float blockZ = (float) ((int) (key >> 32) * 16d - z0);
                rects.set(index, blockX + (edge == 2 ? 16f - rects.getFloat(index + 2) : 0f));
                rects.set(index + 1, blockZ + (edge == 3 ? 16f - rects.getFloat(index + 3) : 0f));
            }
        }

        void emit(BufferBuilder buffer, Matrix4f pose) {
            for (int i = 0; i < colours.size(); i++) {
                // Stored values go through ClaimColors.argb only here, and alpha is the top byte:
                // 0x80FF0000 gives r 1, g 0, b 0, a about 0.5. The UVs span the whole 1x1 white
                // texture.
                int colour = ClaimColors.argb(colours.getInt(i));
                int index = i * 4;
                quad(buffer, pose, rects.getFloat(index), rects.getFloat(index + 1),
                        rects.getFloat(index + 2), rects.getFloat(index + 3),
                        0f, 0f, 1f, 1f,
                        ((colour >>> 16) & 0xff) / 255f,
                        ((colour >>> 8) & 0xff) / 255f,
                        (colour & 0xff) / 255f,
                        (colour >>> 24) / 255f);
            }
        }
    }

    /**
     * Origin is not part of the key because a pan only shifts positions through origin. Snapshot
     * is compared by reference, and width exactly.
     */
    private record LineKey(Snapshot snapshot, long revision,
            int minX, int maxX, int minZ, int maxZ, float width, BorderMode mode) {
        boolean matches(Snapshot snapshot, long revision,
                int minX, int maxX, int minZ, int maxZ, float width, BorderMode mode) {
            return this.snapshot == snapshot
                    && this.revision == revision
                    && this.minX == minX && this.maxX == maxX
                    && this.minZ == minZ && this.maxZ == maxZ
                    && this.width == width
                    && this.mode == mode;
        }
    }
}
