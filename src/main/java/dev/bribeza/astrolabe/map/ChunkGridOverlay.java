package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

import xaero.map.graphics.CustomRenderTypes;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

/**
 * Draws chunk-boundary grid lines and a glowing highlight on the hovered chunk into the map's
 * multi-texture renderer. Every quad samples one shared white 1x1 texture that is created on first
 * use. Any runtime failure sets a flag that turns the overlay off for the rest of the session and
 * releases the texture. close() can also be called externally, and the next render then recreates
 * the texture.
 */
public final class ChunkGridOverlay {
    private static DynamicTexture white;
    private static boolean failed;

    private ChunkGridOverlay() {}

    public static void render(Matrix4f pose, double cameraX, double cameraZ, double scale,
                              MultiTextureRenderTypeRendererProvider renderers,
                              int mouseBlockX, int mouseBlockZ, boolean hover) {
        // Returning here happens before a renderer is taken, so nothing is drawn or flushed.
        if (failed || !MapSettings.get().chunkOverlay
                || !WorldContext.allowed() || renderers == null) return;
        Window window = Minecraft.getInstance().getWindow();
        RenderViewport view = RenderViewport.world(cameraX, cameraZ, scale,
                window.getWidth(), window.getHeight());
        if (view == null) return;
        float alpha = gridAlpha(scale);
        // At very small scales the grid fades to zero, and it is drawn only if the hover highlight
        // still needs the pass.
        if (alpha <= 0 && !hover) return;

        MultiTextureRenderTypeRenderer renderer = renderers.getRenderer(CustomRenderTypes.GUI_NEAREST);
        try {
            if (white == null) {
                NativeImage image = new NativeImage(1, 1, false);
                image.setPixel(0, 0, -1);
                white = new DynamicTexture(() -> "astrolabe_chunk_grid", image);
                white.upload();
            }
            BufferBuilder buffer = renderer.begin(white.getTextureView());
            // The stroke is one block divided by scale, which is roughly one screen pixel, capped
            // at 8 blocks when zoomed far out.
            float stroke = (float) Math.min(8D, 1 / scale);
            float left = (float) (view.minX() * 16D - cameraX);
            float top = (float) (view.minZ() * 16D - cameraZ);
            // The long cast keeps maxX - minX + 1 from overflowing int before it is converted to
            // block units.
            float width = (float) (((long) view.maxX() - view.minX() + 1) * 16D);
            float height = (float) (((long) view.maxZ() - view.minZ() + 1) * 16D);
            if (alpha > 0) {
                // The loop runs to maxX + 1 so the far edge of the last visible chunk is also
                // drawn. Coordinates are made relative to the camera.
                for (long x = view.minX(); x <= view.maxX() + 1L; x++)
                    quad(buffer, pose, (float) (x * 16L - cameraX), top, stroke, height, alpha);
                for (long z = view.minZ(); z <= view.maxZ() + 1L; z++)
                    quad(buffer, pose, left, (float) (z * 16L - cameraZ), width, stroke, alpha);
            }
            if (hover) {
                float x = (float) (chunkStart(mouseBlockX) - cameraX);
                float z = (float) (chunkStart(mouseBlockZ) - cameraZ);
                quad(buffer, pose, x, z, 16, 16, 0.07F);
                // Three outlines are drawn from the outermost inwards, each spreading 0.65 screen
                // pixels per layer. Alpha is 0.035/layer, so the outermost is the faintest at
                // about 0.012.
                for (int layer = 3; layer >= 1; layer--) {
                    float spread = (float) (layer * 0.65D / scale);
                    outline(buffer, pose, x - spread, z - spread,
                            16 + spread * 2, 16 + spread * 2,
                            stroke, 0.035F / layer);
                }
                // The crisp edge caps its stroke at 4 blocks so it stays thin when zoomed out.
                outline(buffer, pose, x, z, 16, 16, Math.min(stroke, 4F), 0.38F);
            }
        } catch (RuntimeException error) {
            // After this flag is set, every later render call returns at once.
            failed = true;
            close();
            AstrolabeClient.LOG.error("Chunk overlay stopped for this session", error);
        } finally {
            // The renderer is flushed even when drawing threw, so a half-built batch is still
            // ended.
            renderers.draw(renderer);
        }
    }

    static float gridAlpha(double scale) {
        if (!Double.isFinite(scale) || scale <= 0) return 0;
        // The grid fades in from 0.25 to 1 pixel per block, reaching 18 percent opacity; at scale
        // 0.5 it is 6 percent.
        return (float) (Math.clamp((scale * 16D - 4D) / 12D, 0D, 1D) * 0.18D);
    }

    static double chunkStart(int block) {
        // The arithmetic shift floors towards negative infinity: block -1 maps to -16 and block 17
        // to 16.
        return (block >> 4) * 16D;
    }

    private static void outline(BufferBuilder buffer, Matrix4f pose, float x, float z,
                                float width, float height, float stroke, float alpha) {
        // The four strips lie inside the rectangle, so the outline never extends past x..x+width,
        // and the corners overlap.
        quad(buffer, pose, x, z, width, stroke, alpha);
        quad(buffer, pose, x, z + height - stroke, width, stroke, alpha);
        quad(buffer, pose, x, z, stroke, height, alpha);
        quad(buffer, pose, x + width - stroke, z, stroke, height, alpha);
    }

    private static void quad(BufferBuilder buffer, Matrix4f pose, float x, float z,
                             float width, float height, float alpha) {
        // Quads use the full texture and a warm light tint, with only alpha varying between the
        // grid and the highlight.
        ClaimOverlay.quad(buffer, pose, x, z, width, height, 0, 0, 1, 1,
                1, 0.88F, 0.5F, alpha);
    }

    public static void close() {
        // Nulling the field lets the next render build a new texture, unless the overlay has
        // already failed.
        if (white != null) {
            white.close();
            white = null;
        }
    }
}
