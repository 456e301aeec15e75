package dev.bribeza.astrolabe.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.bribeza.astrolabe.map.TerrainCorrections;
import dev.bribeza.astrolabe.map.surface.SurfaceSync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The map settings, stored as JSON in the config directory's {@code astrolabe/map-settings.json}.
 * One instance is live at a time, read on the render, loader, worker and upload threads; the
 * settings page edits a copy that preview() makes live and save() writes. A missing file or missing
 * keys give the defaults below.
 */
public final class MapSettings {
    private static final Logger LOG = LoggerFactory.getLogger("Astrolabe");
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static volatile MapSettings current = new MapSettings();
    private static volatile String saveError = "";
    /** The shareTerrain value the upload workers were last told about (client thread). */
    private static boolean sharing = current.shareTerrain;

    public boolean panelOpen = false;
    public boolean worldMap = true;
    public boolean minimap = true;
    public boolean chunkOverlay = false;
    public boolean landOutline = false;
    public boolean politicalMap = false;
    public boolean sharedMap = true;
    public boolean shareTerrain = true;
    public boolean claimHover = true;
    public boolean wikiFlags = true;
    public boolean nationFlags = true;
    public boolean dimOthers = true;
    public boolean politicalBorders = true;
    /** RGB without alpha. */
    public int flatColor = 0x3FA7FF;
    public int politicalFlatColor = 0xC9B36B;
    /** Percentages, 0..100. */
    public int fillOpacity = 40;
    public int borderOpacity = 80;
    public int politicalFillOpacity = 40;
    public int politicalFlagOpacity = 70;
    public int politicalBorderOpacity = 80;
    /** Percent of the normal border width, 25..200. */
    public int politicalBorderWidth = 100;
    /** Political region id to the nation chosen for it, overriding the region's own nation. */
    public Map<Integer, String> politicalNations = new LinkedHashMap<>();
    public ColorMode colorMode = ColorMode.MAP;
    public Filter filter = Filter.ALL;
    public FlagStyle flagStyle = FlagStyle.GROUPED;
    public PoliticalStyle politicalStyle = PoliticalStyle.FILL;
    public PoliticalColor politicalColor = PoliticalColor.REGION;

    public enum ColorMode { MAP, NATION, FLAT, BALANCE, CHUNKS, MEMBERS, AGE, RUNWAY }

    public enum Filter { ALL, NATIONS_ONLY, NATIONLESS_ONLY }

    public enum FlagStyle {
        GROUPED("Grouped"), CLAIMS("Per claim"), ALIGNED("Aligned");

        private final String label;
        FlagStyle(String label) { this.label = label; }
        public String label() { return label; }
        public FlagStyle next() { return values()[(ordinal() + 1) % values().length]; }
    }

    public enum PoliticalStyle {
        FLAGS("Flags"), BORDERS("Borders"), FILL("Fill");

        private final String label;
        PoliticalStyle(String label) { this.label = label; }
        public String label() { return label; }
        public PoliticalStyle next() { return values()[(ordinal() + 1) % values().length]; }
    }

    public enum PoliticalColor {
        FLAT("Single color"), NATION("Nation"), REGION("Region");

        private final String label;
        PoliticalColor(String label) { this.label = label; }
        public String label() { return label; }
        public PoliticalColor next() { return values()[(ordinal() + 1) % values().length]; }
    }

    static Path file() {
        return StoragePaths.dataDirectory().resolve("map-settings.json");
    }

    /** Reads the saved settings; an absent or unreadable file leaves the defaults live. */
    public static void load() {
        MapSettings loaded = new MapSettings();
        Path path = file();
        if (Files.exists(path)) {
            try {
                MapSettings read = JSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), MapSettings.class);
                if (read != null) loaded = read.filled();
            } catch (IOException | JsonParseException failure) {
                LOG.warn("Could not read map settings, using defaults", failure);
            }
        }
        current = loaded;
        sharing = loaded.shareTerrain;
    }

    public static MapSettings get() { return current; }

    /** Makes the given settings live without saving them. */
    public static void preview(MapSettings settings) {
        current = settings;
        applySharing();
    }

    /** "" or the message of the last failed save. */
    public static String saveError() { return saveError; }

    public MapSettings copy() {
        return JSON.fromJson(JSON.toJsonTree(this), MapSettings.class);
    }

    /** True when everything but the panel's open state is the same. */
    public boolean sameAppearance(MapSettings other) {
        JsonObject mine = JSON.toJsonTree(this).getAsJsonObject();
        JsonObject theirs = JSON.toJsonTree(other).getAsJsonObject();
        mine.remove("panelOpen");
        theirs.remove("panelOpen");
        return mine.equals(theirs);
    }

    /** Persists the live settings after a change made outside the settings page. */
    public void changed() {
        save();
    }

    /** Makes these settings live and writes them; false when the file could not be written. */
    public boolean save() {
        current = this;
        applySharing();
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, JSON.toJson(this), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            saveError = "";
            return true;
        } catch (IOException failure) {
            LOG.warn("Could not save map settings", failure);
            saveError = "Could not save settings";
            return false;
        }
    }

    /** Tells the upload workers when the live shareTerrain value differs from what they last saw. */
    private static void applySharing() {
        boolean now = current.shareTerrain;
        if (now == sharing) return;
        sharing = now;
        SurfaceSync.sharingChanged();
        TerrainCorrections.sharingChanged();
    }

    /** Keys absent from the file keep their defaults; an unknown enum name or null also falls back. */
    private MapSettings filled() {
        MapSettings defaults = new MapSettings();
        if (politicalNations == null) politicalNations = defaults.politicalNations;
        if (colorMode == null) colorMode = defaults.colorMode;
        if (filter == null) filter = defaults.filter;
        if (flagStyle == null) flagStyle = defaults.flagStyle;
        if (politicalStyle == null) politicalStyle = defaults.politicalStyle;
        if (politicalColor == null) politicalColor = defaults.politicalColor;
        return this;
    }
}
