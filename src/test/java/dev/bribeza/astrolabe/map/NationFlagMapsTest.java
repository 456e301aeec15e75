/*
 * Tests NationFlagMaps, which prepares nation flag layouts for a snapshot asynchronously and hands
 * results back through the client's task queue. The test parses a feed with one flagged nation,
 * polls get until the layout appears, then closes the engine to check that failed preparations
 * still call back, but only for snapshots still wanted. The await helper alternates short sleeps
 * with runTasks so queued completions get to run.
 */
package dev.bribeza.astrolabe.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryGeometryReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class NationFlagMapsTest {
    /** One claim of the nation Avalon, whose flag is a 2×1 PNG. */
    static String feed() throws Exception {
        // Only the first pixel is set, which still yields a real PNG whose Base64 bytes go into
        // the feed beside a 64-character hash.
        BufferedImage flag = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        flag.setRGB(0, 0, 0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(flag, "png", png);
        // The popup names nation Avalon, which ties the claim to the flag listed under nations.
        return "{\"api_version\":1,\"server\":\"play.stoneworks.gg\",\"world\":\"abex\","
            + "\"markers\":[{\"id\":\"lands_world\",\"timestamp\":1700000000000,\"markers\":[{\"type\":\"polygon\","
            + "\"popup\":\"<div style=\\\"font-size: 200%;\\\"><span style=\\\"color:#fff\\\">Harbor</span></div><ul><li>Chunks: 4</li></ul>belongs to nation Avalon:<ul></ul>\","
            + "\"color\":\"#112233\",\"fillColor\":\"#445566\","
            + "\"points\":[[{\"x\":0,\"z\":0},{\"x\":32,\"z\":0},{\"x\":32,\"z\":32},{\"x\":0,\"z\":32}]]}]}],\"meta\":{\"claims_with_facts\":1},"
            + "\"nations\":{\"Avalon\":{\"flag\":{\"image\":{\"hash\":\"" + "ab".repeat(32)
            + "\",\"width\":2,\"height\":1,\"png\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}}}}}";
    }

    @Test
    void layoutComesBackAsOneInstanceAndFailureStillEndsPreparing() throws Exception {
        Minecraft client = new Minecraft();
        Snapshot snapshot = TerritoryGeometryReader.parseFeed(new StringReader(feed()), 1L);
        MapSettings.FlagStyle style = MapSettings.FlagStyle.GROUPED;
        // With the flag switch false, get returns the shared EMPTY layout.
        assertSame(NationFlagMap.EMPTY, NationFlagMaps.get(snapshot, false, style));
        // Not ready at first; the finished layout then stays the same instance.
        NationFlagMaps.get(snapshot, true, style);
        await(client, () -> NationFlagMaps.get(snapshot, true, style) != NationFlagMap.EMPTY);
        NationFlagMap layout = NationFlagMaps.get(snapshot, true, style);
        assertSame(layout, NationFlagMaps.get(snapshot, true, style));
        assertNotSame(NationFlagMap.EMPTY, layout);
        // Building the layout also registers a texture under the flag's hash.
        assertNotNull(NationFlagMaps.texture("ab".repeat(32)));

        // Closed, the engine fails every layout: preparing still ends, for the still wanted snapshot.
        NationFlagMaps.close();
        AtomicInteger ready = new AtomicInteger();
        // The first request's supplier reports its snapshot as no longer wanted, the second as
        // wanted, so only the second callback may count.
        NationFlagMaps.prepare(snapshot, MapSettings.FlagStyle.CLAIMS, () -> false, ready::incrementAndGet);
        NationFlagMaps.prepare(snapshot, MapSettings.FlagStyle.CLAIMS, () -> true, ready::incrementAndGet);
        await(client, () -> ready.get() > 0);
        // After the first callback the test waits a little longer and drains tasks once more, so a
        // late callback from the unwanted request would be counted.
        Thread.sleep(50);
        client.runTasks();
        assertEquals(1, ready.get(), "only the still wanted snapshot goes on");
    }

    private static void await(Minecraft client, BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms bound the wait at about two seconds; the caller asserts
        // afterwards, so a timeout shows up as a failed check and not a hang.
        for (int tick = 0; tick < 200 && !done.getAsBoolean(); tick++) {
            Thread.sleep(10);
            client.runTasks();
        }
    }
}
