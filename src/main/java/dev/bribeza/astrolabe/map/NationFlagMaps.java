package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;

import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Nation flag layouts for the claim overlay, laid out by {@link FlagLayoutCache} away from the
 * client thread, and one texture per flag image of the layout on screen. Every member runs on the
 * client thread.
 */
public final class NationFlagMaps {
    private record Key(Snapshot snapshot, MapSettings.FlagStyle style) {}

    private static final FlagLayoutCache engine = new FlagLayoutCache();
    private static NationFlagMap shown = NationFlagMap.EMPTY;
    private static Snapshot shownSnapshot;
    /** The layout a refresh already waits for, so each pending layout asks for one refresh. */
    private static CompletableFuture<NationFlagMap> awaited;
    /** The last layout that could not be built, not asked for again. */
    private static Key failed;
    private static final HashMap<String, DynamicTexture> textures = new HashMap<>();
    private static boolean closed;

    private NationFlagMaps() {}

    /**
     * The layout for the snapshot, or {@link NationFlagMap#EMPTY} when flags are off or it is not
     * ready yet; a layout that becomes ready refreshes the map, which asks again. The same layout
     * comes back as the same instance while the snapshot and style stay.
     */
    public static NationFlagMap get(Snapshot snapshot, boolean enabled, MapSettings.FlagStyle style) {
        if (!enabled || closed || snapshot.isEmpty() || new Key(snapshot, style).equals(failed)) return NationFlagMap.EMPTY;
        CompletableFuture<NationFlagMap> layout = engine.request(snapshot, style, true, shownSnapshot, shown);
        if (layout.isDone() && !layout.isCompletedExceptionally()) {
            show(snapshot, layout.join());
            return shown;
        }
        if (layout != awaited) {
            awaited = layout;
            // Deferred to the next tick, so a layout finishing now, even since the check above,
            // never restyles inside this call and is never missed.
            layout.whenComplete((ready, error) -> Minecraft.getInstance().schedule(() -> {
                if (error != null) {
                    failed(error);
                    failed = new Key(snapshot, style);
                } else {
                    XaeroRefresh.refresh();
                }
            }));
        }
        return NationFlagMap.EMPTY;
    }

    /**
     * Lays out the snapshot's flags in the foreground, then runs onReady on the client thread while
     * the snapshot is still wanted. A failed layout runs it too, and the claims show without flags.
     */
    public static void prepare(Snapshot snapshot, MapSettings.FlagStyle style, BooleanSupplier stillWanted, Runnable onReady) {
        engine.request(snapshot, style, true, shownSnapshot, shown).whenComplete((layout, error) ->
            Minecraft.getInstance().execute(() -> {
                if (error != null) failed(error);
                if (stillWanted.getAsBoolean()) onReady.run();
            }));
    }

    /** Lays out a snapshot likely to be shown soon, in the background. */
    public static void preload(Snapshot snapshot, MapSettings.FlagStyle style) {
        if (!closed && !snapshot.isEmpty()) engine.request(snapshot, style, false, shownSnapshot, shown);
    }

    /** The texture of one flag image of the layout on screen, made when first drawn. */
    public static DynamicTexture texture(String asset) {
        DynamicTexture texture = textures.get(asset);
        if (texture != null || closed) return texture;
        NationFlagMap.Image image = shown.images().get(asset);
        if (image == null) return null;
        NativeImage pixels = new NativeImage(image.width(), image.height(), false);
        for (int y = 0; y < image.height(); y++) {
            for (int x = 0; x < image.width(); x++) pixels.setPixel(x, y, image.pixels()[y * image.width() + x]);
        }
        texture = new DynamicTexture(() -> "Astrolabe nation flag", pixels);
        texture.upload();
        textures.put(asset, texture);
        return texture;
    }

    private static void show(Snapshot snapshot, NationFlagMap layout) {
        // The pair becomes the hint for the next layout, which may reuse it.
        shownSnapshot = snapshot;
        if (layout == shown) return;
        shown = layout;
        textures.entrySet().removeIf(entry -> {
            if (layout.images().containsKey(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
    }

    private static void failed(Throwable error) {
        if (!(error instanceof CancellationException || error.getCause() instanceof CancellationException)) {
            AstrolabeClient.LOG.warn("Nation flags could not be laid out", error);
        }
    }

    public static void close() {
        closed = true;
        engine.close();
        textures.values().forEach(DynamicTexture::close);
        textures.clear();
        shown = NationFlagMap.EMPTY;
        shownSnapshot = null;
    }
}
