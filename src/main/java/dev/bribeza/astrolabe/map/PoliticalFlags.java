package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.data.FlagCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * The nations' map flags for the political map, packed in rows into one texture so every region
 * draws from the same texture. Packing runs on a background thread; the texture is made and
 * swapped on the client thread, where every other member runs.
 */
final class PoliticalFlags {
    /** Where a flag sits in the packed texture, as fractions of its size. */
    record Entry(DynamicTexture texture, float u, float v, float width, float height) {}

    private record Packed(NativeImage image, Map<String, int[]> places) {}

    /** Rows are this wide unless one flag is wider; the texture stops growing at this height. */
    private static final int WIDTH = 1024, MAX_HEIGHT = 4096;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Astrolabe political flags");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile FlagCatalog catalog;
    private static DynamicTexture texture;
    /** Keyed by map image hash. */
    private static Map<String, Entry> entries = Map.of();
    private static boolean stopped;

    private PoliticalFlags() {}

    /** Packs the catalog's nation flags once per catalog; the same catalog again costs one comparison. */
    static void preload(FlagCatalog next) {
        if (stopped || next == null || next == catalog) return;
        catalog = next;
        LinkedHashMap<String, FlagCatalog.Asset> assets = new LinkedHashMap<>();
        for (FlagCatalog.Flag flag : next.nations().values()) assets.putIfAbsent(flag.mapImage().hash(), flag.mapImage());
        // A new catalog with the same images keeps the texture already made.
        if (assets.keySet().equals(entries.keySet())) return;
        WORKER.execute(() -> {
            if (catalog != next) return;
            Packed packed = pack(new ArrayList<>(assets.values()));
            Minecraft.getInstance().execute(() -> {
                if (stopped || catalog != next) {
                    packed.image.close();
                    return;
                }
                DynamicTexture made = new DynamicTexture(() -> "astrolabe_political_flags", packed.image);
                made.upload();
                HashMap<String, Entry> placed = new HashMap<>();
                float width = packed.image.getWidth(), height = packed.image.getHeight();
                packed.places.forEach((hash, place) -> placed.put(hash,
                    new Entry(made, place[0] / width, place[1] / height, place[2] / width, place[3] / height)));
                closeTexture();
                texture = made;
                entries = Map.copyOf(placed);
            });
        });
    }

    /** The flag's place in the packed texture, or null while it is not packed. */
    static Entry get(FlagCatalog.Flag flag) {
        return flag == null ? null : entries.get(flag.mapImage().hash());
    }

    /** Decodes the flags and places them in rows, tallest first, one pixel apart. */
    private static Packed pack(List<FlagCatalog.Asset> assets) {
        ArrayList<NativeImage> images = new ArrayList<>();
        ArrayList<String> hashes = new ArrayList<>();
        for (FlagCatalog.Asset asset : assets) {
            try {
                NativeImage image = NativeImage.read(asset.png());
                // A flag that does not match its declared size is left out, as the fills place it by that size.
                if (image.getWidth() != asset.width() || image.getHeight() != asset.height()) {
                    image.close();
                    continue;
                }
                images.add(image);
                hashes.add(asset.hash());
            } catch (Exception error) {
                AstrolabeClient.LOG.warn("Could not decode nation flag {}", asset.hash(), error);
            }
        }
        ArrayList<Integer> order = new ArrayList<>();
        int width = WIDTH;
        for (int i = 0; i < images.size(); i++) {
            order.add(i);
            width = Math.max(width, images.get(i).getWidth());
        }
        order.sort((a, b) -> Integer.compare(images.get(b).getHeight(), images.get(a).getHeight()));
        LinkedHashMap<String, int[]> places = new LinkedHashMap<>();
        int x = 0, y = 0, row = 0;
        for (int i : order) {
            NativeImage image = images.get(i);
            if (x + image.getWidth() > width) {
                x = 0;
                y += row + 1;
                row = 0;
            }
            if (y + image.getHeight() > MAX_HEIGHT) break;
            places.put(hashes.get(i), new int[] {x, y, image.getWidth(), image.getHeight()});
            row = Math.max(row, image.getHeight());
            x += image.getWidth() + 1;
        }
        NativeImage atlas = new NativeImage(width, Math.max(1, y + row), true);
        for (int i = 0; i < images.size(); i++) {
            int[] place = places.get(hashes.get(i));
            NativeImage image = images.get(i);
            if (place != null) {
                for (int line = 0; line < place[3]; line++) {
                    for (int column = 0; column < place[2]; column++) {
                        atlas.setPixel(place[0] + column, place[1] + line, image.getPixel(column, line));
                    }
                }
            }
            image.close();
        }
        return new Packed(atlas, places);
    }

    private static void closeTexture() {
        if (texture != null) texture.close();
        texture = null;
        entries = Map.of();
    }

    static void close() {
        stopped = true;
        WORKER.shutdownNow();
        closeTexture();
    }
}
