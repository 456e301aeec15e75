/*
 * Checks the life cycle of the current MapSettings instance. load reads the file into the current
 * instance, and preview installs a draft as current without writing anything. save writes the
 * draft, so a later load returns an equal but distinct object. The settings file is deleted before
 * and after every test, so each one starts from defaults.
 */
package dev.bribeza.astrolabe.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the config directory of the working directory, and leaves no settings file there. */
class MapSettingsTest {
    @BeforeEach
    @AfterEach
    void removeFile() throws IOException {
        // Tagged both BeforeEach and AfterEach, so a file left by a failed test cannot leak into
        // the next.
        Files.deleteIfExists(MapSettings.file());
    }

    @Test
    void previewIsLiveAndSaveSurvivesARestart() {
        MapSettings.load();
        // The draft is a copy, so editing it leaves the current instance alone until preview
        // installs the draft object itself.
        MapSettings draft = MapSettings.get().copy();
        draft.colorMode = MapSettings.ColorMode.RUNWAY;
        draft.fillOpacity = 70;
        draft.politicalNations.put(3, "Avalon");
        MapSettings.preview(draft);
        assertSame(draft, MapSettings.get());
        // Previewing must not create the file; only save writes it.
        assertFalse(Files.exists(MapSettings.file()));

        assertTrue(draft.save());
        assertEquals("", MapSettings.saveError());
        MapSettings.load();
        MapSettings loaded = MapSettings.get();
        // After load the current instance is a fresh object read from disk, not the draft kept in
        // memory.
        assertNotSame(draft, loaded);
        // sameAppearance covers the map-facing fields, including the politicalNations map, but not
        // panelOpen, as the next test shows.
        assertTrue(loaded.sameAppearance(draft));
        assertEquals("Avalon", loaded.politicalNations.get(3));
        assertEquals(MapSettings.ColorMode.RUNWAY, loaded.colorMode);
    }

    @Test
    void appearanceLeavesOutOnlyThePanelState() {
        MapSettings saved = new MapSettings();
        MapSettings draft = saved.copy();
        draft.panelOpen = !saved.panelOpen;
        assertTrue(saved.sameAppearance(draft));
        draft.politicalNations.put(1, "Avalon");
        assertFalse(saved.sameAppearance(draft));
    }

    @Test
    void missingKeysAndUnknownNamesKeepTheDefaults() throws IOException {
        Files.createDirectories(MapSettings.file().getParent());
        // The unknown enum name "SEPIA" falls back to the default MAP, while the valid fillOpacity
        // of 5 is kept. Keys missing from the file keep their constructor defaults, as
        // politicalBorderWidth shows.
        Files.writeString(MapSettings.file(), "{\"fillOpacity\": 5, \"colorMode\": \"SEPIA\"}");
        MapSettings.load();
        assertEquals(5, MapSettings.get().fillOpacity);
        assertEquals(MapSettings.ColorMode.MAP, MapSettings.get().colorMode);
        assertEquals(new MapSettings().politicalBorderWidth, MapSettings.get().politicalBorderWidth);
    }
}
