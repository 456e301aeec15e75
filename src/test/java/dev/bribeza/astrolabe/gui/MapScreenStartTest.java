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

/** The map screen as the start joins it: GuiMapMixin attaches MapHooks, and a left click on a claim opens the drawer. */
class MapScreenStartTest {
    static final String FEED = "{\"api_version\":1,\"server\":\"play.stoneworks.gg\",\"world\":\"abex\","
            + "\"markers\":[{\"id\":\"lands_world\",\"timestamp\":1700000000000,\"markers\":[{\"type\":\"polygon\","
            + "\"popup\":\"<div style=\\\"font-size: 200%;\\\"><span style=\\\"color:#fff\\\">Harbor</span></div>\","
            + "\"color\":\"#112233\",\"fillColor\":\"#445566\","
            + "\"points\":[[{\"x\":0,\"z\":0},{\"x\":32,\"z\":0},{\"x\":32,\"z\":32},{\"x\":0,\"z\":32}]]}]}],"
            + "\"meta\":{\"claims_with_facts\":0}}";

    @Test
    void leftClickOnAClaimOpensTheDrawer(@TempDir Path game) throws Exception {
        Path server = game.resolve("config/astrolabe/servers/Multiplayer_play.stoneworks.gg");
        Files.createDirectories(server);
        Files.writeString(game.resolve("config/astrolabe/claimatlas.json"), "{\"enabled\":false}");
        Files.writeString(server.resolve("links.json"), "[{\"dimension\":\"minecraft:overworld\",\"multiworld\":\"default\"}]");
        Files.writeString(server.resolve("claimatlas-cache.json"), FEED);

        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // The JUnit console launcher keeps the test class path in its own loader.
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                // Nothing listens there: the background syncs fail at once and never leave this machine.
                "-Dastrolabe.ingest=http://127.0.0.1:1", "-cp", classPath.toString(), "stubs.launch.Launcher")
                .directory(game.toFile())
                .redirectOutput(game.resolve("out.txt").toFile()).redirectError(game.resolve("err.txt").toFile()).start();
        try (var in = client.outputWriter()) {
            in.write("join play.stoneworks.gg\nwait 2\nmap\ncamera 16 16 1\n"
                    + "click 480 270 right\nkey escape\nframe\nclick 480 270\nframe\nclick 722 452\nframe\nquit\n");
        }
        boolean stopped = client.waitFor(60, TimeUnit.SECONDS);
        client.destroyForcibly();
        assertTrue(stopped, "the client did not stop");
        assertEquals(0, client.exitValue());

        String log = Files.readString(game.resolve("err.txt"));
        assertTrue(log.contains("Mixing GuiMapMixin from astrolabe.mixins.json into xaero.map.gui.GuiMap"), log);
        assertTrue(log.contains("Client entrypoint dev.bribeza.astrolabe.AstrolabeClient initialized"), log);
        String[] frames = Files.readString(game.resolve("out.txt")).split("> frame\n");
        assertEquals(4, frames.length);
        // A right click leaves the drawer shut; the saved claim is drawn under the added top bar.
        assertTrue(frames[1].contains("astrolabe_claim_fill") && frames[1].contains("\"Astrolabe\""), frames[1]);
        assertFalse(frames[1].contains("\"Inspect\""), frames[1]);
        assertTrue(frames[2].contains("text \"Harbor\" at") && frames[2].contains("\"Inspect\"")
                && frames[2].contains("focus MapDrawer"), frames[2]);
        // The drawer's close button.
        assertFalse(frames[3].contains("\"Inspect\""), frames[3]);
    }
}
