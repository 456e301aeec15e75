/*
 * Checks that FlagDetail.decode accepts a PNG only when its SHA-256 hash and its width and height
 * match the declared Detail. A matching 3 by 2 image yields 6 pixels, and a wrong hash or swapped
 * dimensions throws IOException.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class FlagDetailTest {
    @Test
    void decodesOnlyTheDeclaredImage() throws Exception {
        byte[] png = SnapshotTest.png(3, 2);
        String hash = SnapshotTest.sha256(png);
        NationFlagMap.Image image = FlagDetail.decode(png, new FlagCatalog.Detail(hash, 3, 2));
        assertEquals(6, image.pixels().length);
        assertThrows(IOException.class, () -> FlagDetail.decode(png, new FlagCatalog.Detail("0".repeat(64), 3, 2)));
        // Swapped dimensions keep the pixel count at 6, so the check must compare width and height
        // separately rather than the area.
        assertThrows(IOException.class, () -> FlagDetail.decode(png, new FlagCatalog.Detail(hash, 2, 3)));
    }
}
