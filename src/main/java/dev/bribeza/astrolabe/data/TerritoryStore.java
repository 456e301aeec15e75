/*
 * Holds the per-server claim snapshot and linked-world list as static state, and loads or
 * refreshes that snapshot off the client thread. Each read starts with begin, which bumps the
 * revision and sets busy. The read runs on a single worker thread, and its result is handed back
 * to the Minecraft client thread. There, complete applies it only if neither the revision nor the
 * server has changed since. switchServer resets all per-server state, then reloads links, the
 * atlas world link and any saved feed. Listeners registered with onChange run whenever viewChanged
 * is called.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.collect.ServerScope;
import dev.bribeza.astrolabe.config.StoragePaths;
import dev.bribeza.astrolabe.map.WorldContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

public final class TerritoryStore {
	public record Link(String dimension, String multiworld) {}

	/**
	 * Captures the revision, server and world when a read starts, plus the snapshot it was based
	 * on, so its result can be checked against the state at completion.
	 */
	private record Request(long revision, String server, Link world, Snapshot previous) {}
	/**
	 * The network flag is true only for remote fetches; a null snapshot makes complete keep the
	 * current one.
	 */
	private record Result(Snapshot snapshot, String etag, boolean network) {}
	@FunctionalInterface private interface ReadOperation { Result read() throws IOException, FeedFormatException; }

	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The single thread runs reads one at a time in submission order; daemon so it never keeps the
	 * JVM alive.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Astrolabe claim updates");
		thread.setDaemon(true);
		return thread;
	});
	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private static volatile Snapshot current = Snapshot.EMPTY;
	private static volatile String server;
	private static volatile List<Link> links = List.of();
	private static volatile boolean busy;
	private static volatile String lastError = "";
	private static AtlasPreferences preferences;
	private static Link atlasWorld;
	private static boolean eligible;
	private static boolean worldsConfigured;
	/**
	 * Incremented by begin, toggleAutomatic and switchServer; any increment makes every in-flight
	 * request stale.
	 */
	private static long revision;
	/**
	 * A System.nanoTime deadline for the next automatic refresh; 0 makes the next eligible tick
	 * refresh at once.
	 */
	private static long nextCheck;
	private static long checkedAt;
	/**
	 * Validator from the last network reply, sent only while the current snapshot is an automatic
	 * atlas one.
	 */
	private static String etag = "";

	private TerritoryStore() {}

	private static Path root() { return StoragePaths.dataDirectory(); }

	public static Path serverDir() {
		// With no server selected, files go to the shared data directory.
		return server == null ? root() : StoragePaths.serverDirectory(safe(server));
	}

	public static Snapshot get() { return MapHistory.view(current); }
	public static Snapshot live() { return current; }
	public static String server() { return server; }
	public static List<Link> links() { return links; }
	public static boolean busy() { return busy; }
	public static String lastError() { return lastError; }
	public static boolean automatic() { return preferences != null && preferences.enabled; }
	public static boolean eligible() { return eligible; }
	public static long checkedAt() { return checkedAt; }
	public static boolean linkedToAtlas(Link world) { return world != null && world.equals(atlasWorld); }

	public static boolean stoneworks(String address) {
		return ServerScope.isAllowed(address);
	}

	public static void onChange(Runnable listener) { listeners.add(Objects.requireNonNull(listener)); }
	public static void viewChanged() { listeners.forEach(Runnable::run); }

	public static void initialize() {
		MapHistory.initialize(root());
		try {
			preferences = AtlasPreferences.load(StoragePaths.preferencesFile());
		} catch (IOException | RuntimeException failure) {
			// On failure, preferences keeps its previous value, null on the first call, so
			// automatic() is false and refreshAtlas returns early.
			lastError = "Could not load ClaimAtlas preferences";
		}
	}

	public static void linkAtlasWorld(Link world) {
		if (!WorldContext.allowed() || server == null || world == null) return;
		try {
			saveJson(serverDir().resolve("claimatlas-world.json"), world);
			atlasWorld = world;
			nextCheck = 0L;
		} catch (IOException failure) { lastError = "Could not save the ClaimAtlas world link"; }
	}

	public static void toggleAutomatic() {
		if (preferences == null) return;
		preferences.enabled = !preferences.enabled;
		try { preferences.save(root().resolve("claimatlas.json")); }
		catch (IOException failure) {
			// Flip back so the in-memory setting matches what remains on disk.
			preferences.enabled = !preferences.enabled;
			lastError = "Could not save automatic refresh preference";
			return;
		}
		// The revision bump discards any refresh in flight, and clearing busy lets the next tick
		// start a new one.
		revision++;
		busy = false;
		nextCheck = 0L;
	}

	// Automatic atlas refreshes only run in the overworld or in the world linked with "Enable claims here".
	public static void tick(String address, Link here) {
		MapHistory.tick();
		// For example, a world in "minecraft:the_nether" is eligible only if it equals the linked
		// atlas world.
		eligible = WorldContext.allowed() && here != null
				&& ("minecraft:overworld".equals(here.dimension()) || linkedToAtlas(here));
		if (automatic() && eligible && server != null && !busy && System.nanoTime() >= nextCheck) refreshAtlas(here);
	}

	public static void refreshAtlas(Link here) {
		if (!WorldContext.allowed() || server == null || here == null || preferences == null || busy) return;
		Request request = begin(here);
		// An empty validator forces a full download whenever the current snapshot did not come
		// from an automatic atlas load.
		String validator = current.atlas().automatic() ? etag : "";
		Path cache = serverDir().resolve("claimatlas-cache.json");
		// The deadline is set before submitting, so ticks wait two minutes after this attempt even
		// if the fetch fails.
		nextCheck = System.nanoTime() + Duration.ofMinutes(2).toNanos();
		submit(request, () -> {
			AtlasHttp.Reply reply = AtlasHttp.fetch(AtlasHttp.endpoint(), validator);
			Snapshot snapshot = reply.unchanged() ? null
					: ClaimCache.accept(reply.body(), cache, System.currentTimeMillis(), request.previous);
			return new Result(snapshot, reply.etag(), true);
		});
	}

	public static void switchServer(String next) {
		// Bumping first means any read still running for the old server is ignored when it
		// finishes.
		revision++;
		server = next;
		current = Snapshot.EMPTY;
		busy = false;
		eligible = false;
		nextCheck = 0L;
		checkedAt = 0L;
		etag = "";
		lastError = "";
		atlasWorld = null;
		MapHistory.stop();
		links = List.of();
		worldsConfigured = false;
		if (next != null) {
			Path directory = serverDir();
			// This records only whether links.json exists, so an existing empty list still counts
			// as configured and blocks auto-linking.
			worldsConfigured = Files.exists(directory.resolve("links.json"));
			links = readLinks(directory.resolve("links.json"));
			Path world = directory.resolve("claimatlas-world.json");
			try { if (Files.exists(world)) atlasWorld = JSON.fromJson(Files.readString(world), Link.class); }
			catch (IOException | RuntimeException failure) { lastError = "Could not read the ClaimAtlas world link"; }
		}
		// Listeners see the reset state now; the saved feed arrives later, through complete.
		viewChanged();
		if (next != null) {
			Path source = StoragePaths.cachedFeed(safe(next));
			if (Files.exists(source)) loadSaved(source);
		}
	}

	public static void setLinked(Link world, boolean linked) {
		Set<Link> changed = new LinkedHashSet<>(links);
		// Set to false when adding a world already present or removing one that is absent.
		boolean different = linked ? changed.add(world) : changed.remove(world);
		boolean first = !worldsConfigured;
		worldsConfigured = true;
		// The first call always saves, even without a change. For example, removing an absent
		// world writes [] to links.json, so the choice persists after switchServer.
		if (!different && !first) return;
		links = List.copyOf(changed);
		try { saveJson(serverDir().resolve("links.json"), links); }
		catch (IOException failure) { AstrolabeClient.LOG.warn("Could not save linked worlds", failure); }
		viewChanged();
	}

	public static void reloadSaved() {
		if (WorldContext.allowed() && server != null) {
			Path source = StoragePaths.cachedFeed(safe(server));
			if (Files.exists(source)) loadSaved(source);
		}
	}

	private static void loadSaved(Path source) {
		Request request = begin(null);
		Path destination = serverDir().resolve("claimatlas-cache.json");
		// Saved-feed results are not network results, so they leave checkedAt and etag untouched
		// and never auto-link a world.
		submit(request, () -> new Result(ClaimCache.load(source, destination, request.previous), null, false));
	}

	private static Request begin(Link world) {
		Request request = new Request(++revision, server, world, current);
		busy = true;
		lastError = "";
		return request;
	}

	private static void submit(Request request, ReadOperation operation) {
		IO.execute(() -> {
			try {
				Result result = operation.read();
				// The result is applied on the client thread, which is where complete and the
				// other writers run.
				Minecraft.getInstance().execute(() -> complete(request, result));
			} catch (IOException | FeedFormatException | RuntimeException failure) {
				AstrolabeClient.LOG.warn("ClaimAtlas update rejected", failure);
				String message = failure.getMessage() == null ? "Could not load claim data" : failure.getMessage();
				Minecraft.getInstance().execute(() -> {
					// A stale failure is dropped so it cannot clear busy or overwrite the error of
					// a newer request.
					if (!active(request)) return;
					busy = false;
					lastError = message;
				});
			}
		});
	}

	private static boolean active(Request request) {
		return request.revision == revision && Objects.equals(request.server, server);
	}

	private static void complete(Request request, Result result) {
		if (!active(request)) return;
		busy = false;
		lastError = "";
		if (result.network) {
			checkedAt = System.currentTimeMillis();
			etag = result.etag == null ? "" : result.etag;
		}
		// Network replies update checkedAt and etag even when the feed was unchanged.
		if (result.snapshot == null) return;
		current = result.snapshot;
		// The first network snapshot on a server without links.json links the world it was fetched
		// for. setLinked already calls viewChanged, so listeners run twice here.
		if (result.network && !worldsConfigured) setLinked(request.world, true);
		viewChanged();
	}

	private static List<Link> readLinks(Path path) {
		if (!Files.exists(path)) return List.of();
		try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			List<Link> result = JSON.fromJson(reader, new TypeToken<List<Link>>() {}.getType());
			// Gson yields null for an empty file; the copy is immutable.
			return result == null ? List.of() : List.copyOf(result);
		} catch (IOException | RuntimeException failure) {
			AstrolabeClient.LOG.warn("Could not read linked worlds", failure);
			return List.of();
		}
	}

	private static void saveJson(Path path, Object value) throws IOException {
		ClaimCache.write(path, JSON.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	private static String safe(String name) {
		StringBuilder key = new StringBuilder();
		// Characters outside letters, digits, '.', '_' and '-' become '_'. For example,
		// "play.example.net:25565" becomes "play.example.net_25565".
		for (int index = 0; index < Math.min(80, name.length()); index++) {
			char ch = name.charAt(index);
			key.append(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
					|| ch == '.' || ch == '_' || ch == '-' ? ch : '_');
		}
		// Over 80 characters, the name is cut at 80 and a hex hash of the full name is appended,
		// which keeps long names that share a prefix apart.
		if (name.length() > 80) key.append('_').append(Integer.toHexString(name.hashCode()));
		return key.toString();
	}
}
