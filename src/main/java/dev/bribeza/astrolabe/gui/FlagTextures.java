/*
 * Draws wiki flag images into GUI rectangles. Each flag's PNG is decoded once on a single
 * background thread and registered as a dynamic texture on the client thread. An access-ordered
 * map of at most 64 entries, keyed by flag asset, tracks each flag as pending, loaded or failed. A
 * pending flag draws a skeleton icon, and a failed or disabled flag draws a question-mark
 * placeholder. Textures are released when their entry is evicted or the client stops.
 */
package dev.bribeza.astrolabe.gui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.FlagCatalog;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class FlagTextures {
    private static final DateTimeFormatter CACHED_TIME = DateTimeFormatter.ofPattern("dd MMM yyyy / HH:mm 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * The final true makes iteration follow access order, so get() moves an entry to the end and
     * the iterator's first element is the least recently drawn flag.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(64, 0.75F, true);
    // Single daemon decode thread with a bounded queue; requests beyond the queue are rejected.
    private static final ExecutorService WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64), r -> { Thread t = new Thread(r, "Astrolabe flag decode"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.AbortPolicy());

    static {
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            WORKER.shutdownNow();
            for (Entry entry : CACHE.values()) if (entry.texture != null) client.getTextureManager().release(entry.texture);
            CACHE.clear();
        });
    }

    /**
     * The texture stays null both while decoding and after a failure; failed tells those cases
     * apart, so draw() can choose between the skeleton and the placeholder. Both fields are
     * written only inside client-thread tasks.
     */
    private static final class Entry {
        Identifier texture;
        boolean failed;
    }

    private FlagTextures() {}

    static void draw(GuiGraphicsExtractor g, FlagCatalog.Flag flag, int x, int y, int w, int h) {
        if (flag == null || !MapSettings.get().wikiFlags) { placeholder(g, x, y, w, h); return; }
        Entry entry = CACHE.get(flag.asset());
        if (entry == null) {
            entry = new Entry();
            // The entry is inserted before decoding starts, so later frames see it as pending and
            // don't queue the same asset again.
            CACHE.put(flag.asset(), entry);
            // Adding a 65th flag drops the least recently drawn one and frees its texture.
            if (CACHE.size() > 64) {
                Iterator<Map.Entry<String, Entry>> oldest = CACHE.entrySet().iterator();
                Map.Entry<String, Entry> removed = oldest.next();
                oldest.remove();
                if (removed.getValue().texture != null)
                    Minecraft.getInstance().getTextureManager().release(removed.getValue().texture);
            }
            Entry pending = entry;
            try {
                WORKER.execute(() -> {
                    try {
                        NativeImage image = NativeImage.read(flag.image().png());
                        // A decoded size that differs from the catalog's dimensions counts as a
                        // failure, because the blit below uses the catalog sizes as the texture
                        // size.
                        if (image.getWidth() != flag.image().width() || image.getHeight() != flag.image().height()) { image.close(); Minecraft.getInstance().execute(() -> pending.failed = true); return; }
                        Minecraft.getInstance().execute(() -> {
                            // If the entry was evicted or replaced during decoding, the image is
                            // closed instead of being registered under an identifier that no entry
                            // tracks.
                            if (CACHE.get(flag.asset()) != pending) { image.close(); return; }
                            Identifier id = Identifier.fromNamespaceAndPath("astrolabe", "wiki-flags/" + flag.asset());
                            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Astrolabe cached wiki flag", image));
                            pending.texture = id;
                        });
                    } catch (Exception ignored) {
                        Minecraft.getInstance().execute(() -> pending.failed = true);
                    }
                });
            } catch (RejectedExecutionException full) {
                // When the 64-slot queue is full, the entry is removed so a later frame tries
                // again; this frame still draws the skeleton.
                CACHE.remove(flag.asset());
            }
        }
        if (entry.texture == null) {
            if (entry.failed) placeholder(g, x, y, w, h);
            else UiSkeleton.icon(g, x, y, w, h);
            return;
        }
        // The flag is fitted inside the box with its aspect ratio kept. For example, a 60x40 flag
        // in a 30x30 box gives scale 0.5, so it draws at 30x20, centred 5 px down.
        double scale = Math.min((double) w / flag.image().width(), (double) h / flag.image().height());
        int dw = Math.max(1, (int) Math.round(flag.image().width() * scale));
        int dh = Math.max(1, (int) Math.round(flag.image().height() * scale));
        int dx = x + (w - dw) / 2;
        int dy = y + (h - dh) / 2;
        g.fill(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, BankPalette.EDGE_SOFT);
        g.blit(RenderPipelines.GUI_TEXTURED, entry.texture, dx, dy, 0.0F, 0.0F, dw, dh, flag.image().width(), flag.image().height(), flag.image().width(), flag.image().height());
    }

    private static void placeholder(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Draws the largest 3:2 box that fits. For example, w 40 and h 20 give dw 30 and dh 20,
        // placed at x+5.
        int dw = Math.min(w, h * 3 / 2), dh = Math.max(1, dw * 2 / 3), dx = x + (w - dw) / 2, dy = y + (h - dh) / 2;
        g.fill(dx, dy, dx + dw, dy + dh, 0xFF383A37);
        g.outline(dx, dy, dw, dh, 0xFF62645E);
        Font font = Minecraft.getInstance().font;
        g.text(font, "?", dx + (dw - font.width("?")) / 2, dy + (dh - font.lineHeight) / 2 + 1, 0xFFE4E5DE, false);
    }

    static String description(FlagCatalog.Flag flag) {
        if (!MapSettings.get().wikiFlags) return "Flags hidden";
        if (flag == null) return "No flag";
        return (flag.kind().equals("claim") ? "Claim" : "Nation") + " flag: " + flag.name();
    }

    static String cachedTime(String value) {
        // Any value that Instant.parse rejects shows as Not recorded instead of throwing.
        try { return CACHED_TIME.format(Instant.parse(value)); } catch (DateTimeException ignored) { return "Not recorded"; }
    }
}
