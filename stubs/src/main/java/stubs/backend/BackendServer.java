/* Stand-in for the mod's backend (claims atlas, account check, observation, terrain and surface ingest), on this machine: stubs.backend.BackendServer --port <port> --data <dir>. */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/**
 * Answers every path the mod calls under one origin (what {@code -Dastrolabe.ingest} points the mod at):
 * {@code /v1/astrolabe/} claims, history, flags, cartography, collection-config, auth, observations,
 * geography and surface, and {@code /v1/kitpah/chest-shops}. Read-only data comes from the data folder;
 * what the mod sends is stored under its {@code received/} folder.
 */
public final class BackendServer {
    private static final String ROOT = "/v1/astrolabe/";
    private final Atlas atlas;
    private final Accounts accounts = new Accounts();
    private final Observations observations;
    private final Observations chestShops;
    private final Terrain terrain;
    private final Surface surface;

    private BackendServer(Path data) throws IOException {
        Path received = data.resolve("received");
        Files.createDirectories(received);
        atlas = new Atlas(data);
        observations = new Observations(received, "observations");
        chestShops = new Observations(received, "chest-shops");
        terrain = new Terrain(received);
        surface = new Surface(received);
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path data = Path.of("backend-data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Usage: BackendServer --port <port> --data <dir>");
            }
        }
        BackendServer backend = new BackendServer(data.toAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + " with data folder " + data.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) {
        Call call = new Call(exchange);
        try {
            route(call);
        } catch (Call.Refused refused) {
            try { call.error(refused.status, refused.code); } catch (IOException ignored) { }
        } catch (Exception failure) {
            failure.printStackTrace();
            try { call.error(500, "internal_error"); } catch (IOException ignored) { }
        } finally {
            exchange.close();
            System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + call.status);
        }
    }

    private void route(Call call) throws IOException {
        String path = call.path;
        if (path.equals("/v1/kitpah/chest-shops")) {
            chestShops.upload(call, accounts);
            return;
        }
        if (!path.startsWith(ROOT)) throw new Call.Refused(404, "not_found");
        String route = path.substring(ROOT.length());
        switch (route) {
            case "claims" -> atlas.file(call, "claims.json", "application/json");
            case "history" -> atlas.file(call, "history/index.json", "application/json");
            case "collection-config" -> atlas.file(call, "collection-config.json", "application/json");
            case "auth/challenge" -> accounts.challenge(call);
            case "auth/verify" -> accounts.verify(call);
            case "observations" -> observations.upload(call, accounts);
            default -> {
                int slash = route.indexOf('/');
                String rest = slash < 0 ? "" : route.substring(slash + 1);
                switch (slash < 0 ? route : route.substring(0, slash)) {
                    case "history" -> atlas.history(call, rest);
                    case "flags" -> atlas.flag(call, rest);
                    case "cartography" -> {
                        if (!rest.matches("[a-z0-9_-]+\\.json")) throw new Call.Refused(404, "not_found");
                        atlas.file(call, "cartography/" + rest, "application/json");
                    }
                    case "geography" -> terrain.handle(call, rest, accounts);
                    case "surface" -> surface.handle(call, rest, accounts);
                    default -> throw new Call.Refused(404, "not_found");
                }
            }
        }
    }
}
