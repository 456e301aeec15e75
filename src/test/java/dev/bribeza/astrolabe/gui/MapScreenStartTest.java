/*
 * Runs the whole client in a separate JVM: the launcher class stubs.launch.Launcher reads a script
 * of commands (join, wait, map, camera, click, key, frame, quit) on standard input, writes what it
 * draws to out.txt and its log to err.txt, and the tests assert on that text and on files written
 * under the temporary game directory. Before every run, start seeds the server's folder with a
 * dimension link and a cached feed holding one square claim, so the map has a claim to draw
 * without fetching. The output is split on the "> frame" marker line, so each piece after the
 * first belongs to one frame command in turn.
 */
package dev.bribeza.astrolabe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map screen and its panel as the start joins them (GuiMapMixin attaches MapHooks), with a saved claim in the overworld. */
class MapScreenStartTest {
    /**
     * One polygon claim over blocks 0..32 in x and z, named by its popup, with stroke and fill
     * colors; start writes it as the cached feed.
     */
    static final String FEED = "{\"api_version\":1,\"server\":\"play.stoneworks.gg\",\"world\":\"abex\","
            + "\"markers\":[{\"id\":\"lands_world\",\"timestamp\":1700000000000,\"markers\":[{\"type\":\"polygon\","
            + "\"popup\":\"<div style=\\\"font-size: 200%;\\\"><span style=\\\"color:#fff\\\">Harbor</span></div>\","
            + "\"color\":\"#112233\",\"fillColor\":\"#445566\","
            + "\"points\":[[{\"x\":0,\"z\":0},{\"x\":32,\"z\":0},{\"x\":32,\"z\":32},{\"x\":0,\"z\":32}]]}]}],"
            + "\"meta\":{\"claims_with_facts\":0}}";

    @Test
    void leftClickOnAClaimOpensTheDrawer(@TempDir Path game) throws Exception {
        // The right click and the later left click use the same point, so the frames differ only
        // by the mouse button.
        String out = start(game, "join play.stoneworks.gg\nwait 2\nmap\ncamera 16 16 1\n"
                + "click 480 270 right\nkey escape\nframe\nclick 480 270\nframe\nclick 722 452\nframe\nquit\n");
        String log = Files.readString(game.resolve("err.txt"));
        // These two log checks show the mixin was applied and the client entrypoint ran, so the
        // frame checks below test behavior and not a missing hook.
        assertTrue(log.contains("Mixing GuiMapMixin from astrolabe.mixins.json into xaero.map.gui.GuiMap"), log);
        assertTrue(log.contains("Client entrypoint dev.bribeza.astrolabe.AstrolabeClient initialized"), log);
        String[] frames = out.split("> frame\n");
        // Four pieces: the output before the first frame, plus one per frame command.
        assertEquals(4, frames.length);
        // A right click leaves the drawer shut; the saved claim is drawn under the added top bar.
        assertTrue(frames[1].contains("astrolabe_claim_fill") && frames[1].contains("\"Astrolabe\""), frames[1]);
        assertFalse(frames[1].contains("\"Inspect\""), frames[1]);
        assertTrue(frames[2].contains("text \"Harbor\" at") && frames[2].contains("\"Inspect\"")
                && frames[2].contains("focus MapDrawer"), frames[2]);
        // The drawer's close button.
        assertFalse(frames[3].contains("\"Inspect\""), frames[3]);
    }

    /** Gear, Chunk grid ON, Save, then Claim tooltips OFF: a draft edit again, undone by Escape, written by Save. */
    @Test
    void anEditAfterSaveIsUnsavedUntilTheNextSave(@TempDir Path game) throws Exception {
        // The clicks follow the javadoc's order: 456,18 is the gear, 650,308 the chunk grid,
        // 500,508 Save and 650,344 the claim tooltips; after Escape the gear reopens the page and
        // the tooltip edit is made and saved again.
        String out = start(game, "join play.stoneworks.gg\nwait 2\nmap\nclick 456 18\nwait 1\nclick 650 308\nclick 500 508\n"
                + "click 650 344\nframe\nkey escape\nclick 456 18\nwait 1\nframe\nclick 650 344\nclick 500 508\nquit\n");
        String[] frames = out.split("> frame\n");
        assertTrue(frames[1].contains("\"Unsaved changes\""), frames[1]);
        // Escape dropped the unsaved draft, so the reopened page shows Claim tooltips back at ON.
        assertTrue(frames[2].contains("\"Claim tooltips\" at 43,340 #FFDED6C2\n  text \"ON\""), frames[2]);
        // The file holds both edits: the grid from the first Save and the tooltip change from the
        // last one.
        String saved = Files.readString(game.resolve("config/astrolabe/map-settings.json"));
        assertTrue(saved.contains("\"chunkOverlay\": true") && saved.contains("\"claimHover\": false"), saved);
    }

    /** "Enable claims here" on the Updates page in the nether: the feed is fetched there (and fails, nothing listens). */
    @Test
    void enablingClaimsInTheNetherFetchesTheFeedThere(@TempDir Path game) throws Exception {
        // The dimension switch comes before the map opens, and each wait gives the background
        // fetch time to run and fail before the next step.
        start(game, "join play.stoneworks.gg\ndimension the_nether\nwait 2\nmap\nclick 400 18\nwait 1\nclick 127 508\n"
                + "wait 1\nclick 210 364\nwait 2\nquit\n");
        String log = Files.readString(game.resolve("err.txt"));
        // Not in the overworld at the join, where the saved claims are loading, but in the nether after the button.
        assertEquals(1, log.split("ClaimAtlas update rejected", -1).length - 1, log);
        // The world file written for this server must now name the nether dimension.
        assertTrue(Files.readString(game.resolve("config/astrolabe/servers/Multiplayer_play.stoneworks.gg/claimatlas-world.json"))
                .contains("minecraft:the_nether"));
    }

    /** Runs the start on a saved claim in the overworld; returns what it printed. */
    private String start(Path game, String commands) throws Exception {
        // links.json ties the overworld to the default multiworld and claimatlas-cache.json holds
        // FEED.
        Path server = game.resolve("config/astrolabe/servers/Multiplayer_play.stoneworks.gg");
        Files.createDirectories(server);
        Files.writeString(server.resolve("links.json"), "[{\"dimension\":\"minecraft:overworld\",\"multiworld\":\"default\"}]");
        Files.writeString(server.resolve("claimatlas-cache.json"), FEED);

        // The child JVM gets this test's class path, so the launcher and the mod classes resolve
        // in it.
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // The JUnit console launcher keeps the test class path in its own loader.
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            // Each loader URL becomes a file path so it can join the separator-delimited list.
            for (URL url : loader.getURLs()) classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        // Running in the temp directory makes the client's relative config and output paths land
        // there.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                // Nothing listens there: the background syncs fail at once and never leave this machine.
                "-Dastrolabe.ingest=http://127.0.0.1:1", "-cp", classPath.toString(), "stubs.launch.Launcher")
                .directory(game.toFile())
                .redirectOutput(game.resolve("out.txt").toFile()).redirectError(game.resolve("err.txt").toFile()).start();
        // Closing the writer flushes the whole script to the child and ends its standard input.
        try (var in = client.outputWriter()) {
            in.write(commands);
        }
        // destroyForcibly runs even after a timeout so no client outlives the test; only then are
        // the stop flag and the zero exit value checked.
        boolean stopped = client.waitFor(60, TimeUnit.SECONDS);
        client.destroyForcibly();
        assertTrue(stopped, "the client did not stop");
        assertEquals(0, client.exitValue());
        return Files.readString(game.resolve("out.txt"));
    }
}
