/*
 * Checks that TerritoryStore keeps its automatic-refresh flag in the preferences file: with no
 * file the flag starts on, and a toggle survives a second initialize, which reads the file back.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bribeza.astrolabe.config.StoragePaths;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs against the config directory of the working directory, and leaves no preferences file there. */
class TerritoryStoreTest {
    @AfterEach
    void removeFile() throws IOException {
        Files.deleteIfExists(StoragePaths.preferencesFile());
    }

    @Test
    void automaticRefreshTurnedOffStaysOffAfterARestart() throws IOException {
        // Deleting first makes the default-on check hold even if an earlier run left a file
        // behind.
        Files.deleteIfExists(StoragePaths.preferencesFile());
        TerritoryStore.initialize();
        assertTrue(TerritoryStore.automatic());
        TerritoryStore.toggleAutomatic();
        TerritoryStore.initialize();
        assertFalse(TerritoryStore.automatic());
    }
}
