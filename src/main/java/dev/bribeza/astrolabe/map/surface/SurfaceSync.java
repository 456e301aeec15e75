/*
 * Keeps a shared overworld surface map in sync with a remote service. It uploads tiles captured on
 * this client and downloads a manifest of tile hashes, plus the tile objects those hashes name. A
 * client-tick hook decides whether the current server and sidebar allow sharing, and it resets all
 * per-session state whenever that answer or the connection changes. A 100 ms worker cycle drains
 * finished manifest and tile fetches, applies them to the index and the in-memory caches, and
 * submits new fetches. A separate upload thread, woken by captures and once a second, packs
 * pending captures into gzip-compressed observation posts. An epoch counter, raised on each
 * deactivation, lets late results from an earlier session be dropped, and revision numbers tell
 * callers which regions changed.
 */
package dev.bribeza.astrolabe.map.surface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.IngestOrigin;
import dev.bribeza.astrolabe.collect.GeographyPolicy;
import dev.bribeza.astrolabe.collect.SharedAccountIdentity;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.WorldContext;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

import xaero.map.WorldMapSession;

public final class SurfaceSync {
	/**
	 * A tile waiting to be uploaded, with its capture time and the epoch it was taken in; upload
	 * sends legacy captures in separate batches, and only after no live capture is waiting.
	 */
	private record Capture(SurfaceTile tile, long at, long epoch, boolean legacy) {
	}

	/**
	 * Hash and time of the last accepted upload for a tile key; capture uses it to skip resending
	 * an unchanged tile for 15 minutes unless a confirmation is still owed.
	 */
	private record Local(String hash, long at) {
	}

	/**
	 * One tile to fetch: retained requests are satisfied by exact hash through retainedHot, the
	 * others must still match the index hash when they arrive and go into hot.
	 */
	record TileRequest(long key, String hash, boolean retained) {
	}

	private static final URI PRODUCTION = URI.create("https://ingest.surface.example/v1/astrolabe/surface/");
	/**
	 * Pending captures keyed by tile key; capture and captureLegacy keep new keys out once it
	 * holds 1024 entries, and stopSharing empties it.
	 */
	private static final ConcurrentHashMap<Long, Capture> incoming = new ConcurrentHashMap<>();
	/**
	 * Keys captured on this client in the current session, kept even when terrain sharing is off
	 * so localIsNewer can answer; new keys stop being added at 2,000,000.
	 */
	private static final LongSet local = LongSets.synchronize(new LongOpenHashSet());
	private static final ConcurrentHashMap<Long, Local> sent = new ConcurrentHashMap<>();
	/**
	 * Hashes already uploaded with their full tile body in the current epoch, so later posts can
	 * send the hash alone; it is read and written only inside upload.
	 */
	private static final Set<String> owned = new HashSet<>();
	private static final SurfaceConfirmation confirmation = new SurfaceConfirmation();
	private static final SurfaceIndex index = new SurfaceIndex();
	/**
	 * Region keys (tile coordinates floor-divided by 32) that have at least one manifest entry,
	 * rebuilt from the saved index on load.
	 */
	private static final Set<Long> regions = ConcurrentHashMap.newKeySet();
	/**
	 * Per-region values taken from the shared revision counter whenever a tile in that region
	 * changes or a deferred region is retried.
	 */
	private static final ConcurrentHashMap<Long, Long> regionRevisions = new ConcurrentHashMap<>();
	/**
	 * Visible tile keys that are queued or in flight, so repeated lookups queue a key once; each
	 * path that finishes or drops a request removes the key again.
	 */
	private static final Set<Long> requested = ConcurrentHashMap.newKeySet();

	/**
	 * Regions whose requests could not be queued or failed; retryDeferredRegion releases one at a
	 * time by bumping its revision.
	 */
	private static final Set<Long> deferredRegions = ConcurrentHashMap.newKeySet();
	private static final ArrayBlockingQueue<Long> visibleRequests = new ArrayBlockingQueue<>(2048);
	private static final ArrayBlockingQueue<TileRequest> retainedRequests = new ArrayBlockingQueue<>(256);
	private static final Set<String> retainedRequested = ConcurrentHashMap.newKeySet();
	/**
	 * Access-ordered LRU keyed by hash: inserting a 65th tile evicts the least recently read or
	 * written one.
	 */
	private static final Map<String, SurfaceTile> retainedHot = Collections.synchronizedMap(new LinkedHashMap<String, SurfaceTile>(64, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SurfaceTile> e) {
			return size() > 64;
		}
	});

	/**
	 * Access-ordered LRU of current tiles by key; the 128 only sizes the table, while
	 * removeEldestEntry keeps at most 1024 entries.
	 */
	private static final Map<Long, SurfaceTile> hot = Collections.synchronizedMap(new LinkedHashMap<Long, SurfaceTile>(128, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, SurfaceTile> e) {
			return size() > 1024;
		}
	});

	/**
	 * Single daemon thread that runs loadIndex and then cycle, so the unsynchronized download
	 * state (downloadBatches, cursor, downloadSequence) is touched from this thread only.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Astrolabe shared surface");
		t.setDaemon(true);
		return t;
	});

	private static final ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Astrolabe surface upload");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Built from uploadReady and uploadCycle on the uploads thread; capture, captureLegacy and the
	 * one-second schedule wake it.
	 */
	private static final SurfaceUploadPump uploadPump = new SurfaceUploadPump(uploads, SurfaceSync::uploadReady, SurfaceSync::uploadCycle);

	private static volatile boolean initialized;
	private static final SurfaceFetches<List<SurfaceTile>> downloads = new SurfaceFetches<>(4);
	private static final SurfaceFetches<JsonObject> manifests = new SurfaceFetches<>(1);
	/**
	 * Maps each submitted download id to its immutable request list so a drained result can be
	 * matched back by index; entries are removed as results arrive, including stale ones.
	 */
	private static final Map<Long, List<TileRequest>> downloadBatches = new HashMap<>();

	private static final SurfaceDownloadPolicy downloadPolicy = new SurfaceDownloadPolicy();
	/**
	 * Upper bound from the last manifest's max_batch_tiles, reported to downloadPolicy each cycle
	 * and reset by deactivate.
	 */
	private static volatile int maxDownloadBatch = SurfaceDownloadPolicy.NORMAL_BATCH;
	private static long downloadSequence;
	/**
	 * System.nanoTime value before which the next network download may not start, guarded by
	 * downloadPace.
	 */
	private static long nextNetworkDownload;
	private static final Object downloadPace = new Object();
	/**
	 * Redirects are never followed, so every reply comes from the resolved root itself.
	 */
	private static final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NEVER)
			.build();
	/**
	 * Single increasing counter feeding both scopeRevision and regionRevisions, so a value taken
	 * later always compares greater than an earlier one.
	 */
	private static final AtomicLong revision = new AtomicLong();
	private static volatile long scopeRevision;

	private static volatile boolean scoped;
	private static volatile boolean stopped;

	/**
	 * Raised by each deactivate; captures, fetch results and uploads record it when they start and
	 * are dropped once it no longer matches.
	 */
	private static volatile long epoch;

	private static volatile String username;
	/**
	 * Connection and level are compared by reference in tick to notice a new server session or
	 * world.
	 */
	private static Object connection;
	private static Object level;
	private static boolean wasSharing;
	/**
	 * Set when a capture is turned away or goes stale; tick then asks the map writer to redraw, at
	 * most once every 10 seconds.
	 */
	private static final AtomicBoolean recapture = new AtomicBoolean();
	private static long nextRecapture;
	private static Path directory;

	private static final URI root = IngestOrigin.resolve(PRODUCTION);
	/**
	 * Release of the last applied manifest page; it is sent as the after parameter of the next
	 * pull and saved with the index.
	 */
	private static long cursor;
	/**
	 * Upload counter within the current session, reset to zero on each new session; a post sends
	 * sequence + 1, and the counter is raised just before the post goes out.
	 */
	private static long sequence;
	private static volatile long sessionExpires;
	/**
	 * Server clock minus local clock when the session was issued; it converts observed_at to
	 * server time and expires_at to local time.
	 */
	private static volatile long serverOffset;
	private static volatile long nextPull;
	private static volatile long nextUpload;
	private static volatile long nextWarning;
	/**
	 * Starts at -1 so the first upload of any epoch clears owned.
	 */
	private static long ownedEpoch = -1L;
	private static volatile String sessionId;
	private static volatile long sessionEpoch = -1L;
	private static String version;
	/**
	 * Consecutive manifest failures, capped at 6; the backoff is 1000 ms shifted left by it,
	 * giving 2, 4, 8, 16 and 32 seconds and then 60 seconds from the sixth failure on.
	 */
	private static int failures;
	private static int uploadFailures;
	// Guards uploadGeneration and the in-flight upload request so sharing can be stopped mid-request.
	private static final Object uploadGate = new Object();
	/**
	 * Raised by stopSharing; an upload captures it at start and aborts once it differs, and
	 * requestBytes refuses to start a post for an old value.
	 */
	private static volatile long uploadGeneration;
	private static CompletableFuture<?> activeUpload;
	private static volatile long downloadPausedUntil;
	/**
	 * Earliest time the index may be saved again while manifest pages are still arriving.
	 */
	private static long nextIndexSave;
	private static long nextTrim;

	/**
	 * Only turning terrain sharing off has an effect here; turning it on is picked up by tick
	 * through wasSharing.
	 */
	public static void sharingChanged() {
		if (!MapSettings.get().shareTerrain) {
			stopSharing();
		}
	}

	private static void stopSharing() {
		// Bumping the generation and cancelling under the same lock as requestBytes means a post
		// either sees the new generation and never starts, or is registered in activeUpload and
		// cancelled here.
		synchronized (uploadGate) {
			uploadGeneration++;
			if (activeUpload != null) activeUpload.cancel(true);
			incoming.clear();
			sessionId = null;
			sessionEpoch = -1L;
		}
	}

	private SurfaceSync() {
	}

	/**
	 * Must run before anything is scheduled: loadIndex is queued on the single worker thread ahead
	 * of the first cycle, so the index and cursor are loaded before any manifest or download
	 * pumping.
	 */
	public static void initialize(Path path) {
		directory = path;
		// Throws if no mod container with this id is present, leaving the class uninitialized.
		version = FabricLoader.getInstance().getModContainer("astrolabe").orElseThrow().getMetadata().getVersion().getFriendlyString();
		initialized = true;
		worker.execute(SurfaceSync::loadIndex);
		worker.scheduleWithFixedDelay(SurfaceSync::cycle, 100, 100, TimeUnit.MILLISECONDS);
		uploads.scheduleWithFixedDelay(uploadPump::wake, 1, 1, TimeUnit.SECONDS);
		ClientTickEvents.END_CLIENT_TICK.register(SurfaceSync::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> deactivate());
		// stopped is set before shutting down, so cycle and uploadReady return early for any task
		// still running.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			stopped = true;
			deactivate();
			worker.shutdownNow();
			uploads.shutdownNow();
			downloads.close();
			manifests.close();
			http.shutdownNow();
		});
	}

	/**
	 * Runs at the end of every client tick and recomputes whether sharing is allowed from the live
	 * client state.
	 */
	private static void tick(Minecraft client) {
		boolean previous = scoped;
		try {
			ServerData server = client.getCurrentServer();
			Objective objective = client.level == null ? null : client.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
			// All conditions must hold: overworld, multiplayer, a known server address, and a
			// sidebar objective whose title, stripped of section-sign formatting codes and
			// lowercased, contains the fixed text.
			boolean allowed = client.level != null && client.player != null && client.getConnection() != null
					&& Level.OVERWORLD.equals(client.level.dimension()) && WorldContext.shownHere() && !client.hasSingleplayerServer()
					&& server != null && TerritoryStore.stoneworks(server.ip)
					&& objective != null && objective.getDisplayName().getString().replaceAll("\u00a7.", "").toLowerCase(Locale.ROOT).contains("abexilas");
			if (!allowed) {
				if (scoped) deactivate();
				return;
			}
			// A different connection or level object means a new session, so everything tied to
			// the old one is reset before the new identity is recorded.
			if (connection != client.getConnection() || level != client.level) {
				deactivate();
				connection = client.getConnection();
				level = client.level;
				username = client.getUser().getName();
			}
			scoped = MapSettings.get().sharedMap || MapSettings.get().shareTerrain;
			downloadPolicy.position(client.player.getX(), client.player.getZ());
			boolean sharing = scoped && MapSettings.get().shareTerrain;
			// A redraw of the write distance is requested when sharing has just started, when
			// confirmations are due and fewer than 128 captures are pending, or when a recapture
			// was flagged at least 10 seconds after the last one.
			if (sharing && (!wasSharing
					|| incoming.size() < 128 && confirmation.refreshDue(System.currentTimeMillis())
					|| recapture.get() && incoming.size() < 128 && System.currentTimeMillis() >= nextRecapture)) {
				recapture.set(false);
				nextRecapture = System.currentTimeMillis() + 10_000;
				var session = WorldMapSession.getCurrentSession();
				var processor = session == null ? null : session.getMapProcessor();
				if (processor != null && processor.getMapWriter() != null) {
					processor.getMapWriter().setDirtyInWriteDistance(client.player, client.level);
				}
			}
			wasSharing = sharing;
			// Changing scope raises scopeRevision, which regionRevision returns whenever it
			// exceeds a region's own value, so every region reads as changed.
			if (scoped != previous) scopeRevision = revision.incrementAndGet();
		} catch (RuntimeException e) {
			deactivate();
		}
	}

	/**
	 * Clears all per-session state and raises epoch so in-flight manifest, download and upload
	 * results are discarded; the index, regions, hot caches and disk cache are kept.
	 */
	private static void deactivate() {
		scoped = false;
		stopSharing();
		wasSharing = false;
		epoch++;
		connection = null;
		level = null;
		username = null;
		sessionId = null;
		sessionEpoch = -1L;
		sessionExpires = 0L;
		nextPull = 0L;
		nextUpload = 0L;
		incoming.clear();
		local.clear();
		sent.clear();
		confirmation.clear();
		requested.clear();
		deferredRegions.clear();
		visibleRequests.clear();
		retainedRequests.clear();
		retainedRequested.clear();
		downloadPolicy.reset();
		maxDownloadBatch = SurfaceDownloadPolicy.NORMAL_BATCH;
		scopeRevision = revision.incrementAndGet();
	}

	public static SurfaceDownloadPolicy.Status downloadStatus() {
		return downloadPolicy.status();
	}

	public static void boostDownloads() {
		downloadPolicy.boost();
	}

	public static void stopDownloadBoost() {
		downloadPolicy.stopBoost();
	}

	public static boolean active() {
		return scoped && !stopped;
	}

	public static long revision() {
		return revision.get();
	}

	/**
	 * Returns the later of the global scope revision and the region's own value; for example a
	 * region changed at 37 after a scope change at 40 reports 40.
	 */
	public static long regionRevision(int x, int z) {
		return Math.max(scopeRevision, regionRevisions.getOrDefault(SurfaceTile.key(x, z), 0L));
	}

	/**
	 * Takes tile coordinates and records the change on their region; floorDiv maps x = -1 to
	 * region -1 and x = 31 to region 0, while plain division would put -1 in region 0.
	 */
	private static void changed(int x, int z) {
		regionRevisions.put(SurfaceTile.key(Math.floorDiv(x, 32), Math.floorDiv(z, 32)), revision.incrementAndGet());
	}

	public static Set<Long> allRegions() {
		return Set.copyOf(regions);
	}

	public static boolean hasRegion(int x, int z) {
		return active() && MapSettings.get().sharedMap && regions.contains(SurfaceTile.key(x, z));
	}

	/**
	 * Returns the cached tile when its hash matches the index; otherwise returns whatever stale or
	 * null tile is cached and queues a download if the index knows the key.
	 */
	public static SurfaceTile lookup(int x, int z) {
		if (!active() || !MapSettings.get().sharedMap) return null;
		long key = SurfaceTile.key(x, z);
		SurfaceTile tile = hot.get(key);
		if (tile != null && index.matches(key, tile.hash())) return tile;
		// Keys without an index entry are never requested, so lookups outside the manifest cost
		// nothing.
		if (!index.containsKey(key)) return tile;
		// Adding to requested first makes concurrent lookups queue a key once; if the bounded
		// queue is full the mark is undone and the region deferred for a later retry.
		if (requested.add(key) && !visibleRequests.offer(key)) {
			requested.remove(key);
			defer(x, z);
		}
		return tile;
	}

	public static boolean hasCurrentHash(int x, int z, String hash) {
		return hash != null && index.matches(SurfaceTile.key(x, z), hash);
	}

	private static void defer(int x, int z) {
		deferredRegions.add(SurfaceTile.key(Math.floorDiv(x, 32), Math.floorDiv(z, 32)));
	}

	// Bumps the revision of the nearest deferred region so its tiles are requested again.
	private static void retryDeferredRegion() {
		// Retries wait while downloads are paused or while the visible queue, which holds 2048,
		// has fewer than 1024 free slots.
		if (System.currentTimeMillis() < downloadPausedUntil || visibleRequests.remainingCapacity() < 1024) return;
		var nearest = deferredRegions.stream().min(downloadPolicy.nearest(32));
		if (nearest.isEmpty()) return;
		long key = nearest.get();
		// The revision is bumped only if the region was still deferred, since deactivate on the
		// client thread may clear the set in the meantime.
		if (deferredRegions.remove(key)) regionRevisions.put(key, revision.incrementAndGet());
	}

	public static SurfaceTile lookupRetained(int x, int z, String hash) {
		// Retained lookups need an exact 64-character lowercase hex hash; anything else returns
		// null without queuing.
		if (!active() || !MapSettings.get().sharedMap || hash == null || !hash.matches("[a-f0-9]{64}")) return null;
		long key = SurfaceTile.key(x, z);
		SurfaceTile tile = hot.get(key);
		if (tile != null && tile.hash().equals(hash)) return tile;
		tile = retainedHot.get(hash);
		// A hash hit from another tile position is not accepted, so the same content at two keys
		// is fetched per key.
		if (tile != null && tile.key() == key) return tile;
		if (retainedRequested.add(hash) && !retainedRequests.offer(new TileRequest(key, hash, true))) {
			retainedRequested.remove(hash);
			defer(x, z);
		}
		return null;
	}

	public static boolean localIsNewer(int x, int z) {
		return local.contains(SurfaceTile.key(x, z));
	}

	/**
	 * Records a locally captured tile and, when terrain sharing is on, queues it for upload unless
	 * it was sent recently with the same hash.
	 */
	public static void capture(SurfaceTile tile) {
		if (!active()) return;
		long now = System.currentTimeMillis();
		long key = tile.key();
		if (local.size() >= 2_000_000 && !local.contains(key)) return;
		local.add(key);
		if (!MapSettings.get().shareTerrain) return;
		Local previous = sent.get(key);
		if (previous != null && previous.hash.equals(tile.hash()) && now - previous.at < 900_000L && !confirmation.needsProof(key)) return;
		// With 1024 captures pending a new key is dropped and a recapture flagged, while an
		// already pending key is still replaced by the newer capture.
		if (incoming.size() >= 1024 && !incoming.containsKey(key)) {
			recapture.set(true);
			return;
		}
		incoming.put(key, new Capture(tile, now, epoch, false));
		uploadPump.wake();
	}

	/**
	 * Returns false only when the queue is full; true means the tile was queued or needs no
	 * upload, including when a live capture of the key exists.
	 */
	public static boolean captureLegacy(SurfaceTile tile) {
		if (!active() || !MapSettings.get().shareTerrain || local.contains(tile.key())) return true;
		Local previous = sent.get(tile.key());
		if (previous != null && previous.hash.equals(tile.hash())) return true;
		if (incoming.containsKey(tile.key())) return true;
		if (incoming.size() >= 1024) return false;
		// putIfAbsent keeps a live capture that another thread queued after the containsKey check.
		incoming.putIfAbsent(tile.key(), new Capture(tile, System.currentTimeMillis(), epoch, true));
		uploadPump.wake();
		return true;
	}

	public static boolean canAcceptLegacy() {
		return active() && MapSettings.get().shareTerrain && incoming.size() < 128;
	}

	/**
	 * Any exception from either pump pauses manifest pulls with exponential backoff and logs at
	 * most one warning per minute; download status is updated even on failure.
	 */
	private static void cycle() {
		if (stopped || !active()) return;
		try {
			pumpDownloads();
			if (MapSettings.get().sharedMap) pumpManifest();
			else {
				// With the shared map off, finished manifest results are discarded and the next
				// pull may start as soon as it is turned back on.
				manifests.drain();
				nextPull = 0L;
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			failures = Math.min(6, failures + 1);
			nextPull = System.currentTimeMillis() + Math.min(60_000L, 1_000L << failures);
			if (System.currentTimeMillis() > nextWarning) {
				nextWarning = System.currentTimeMillis() + 60_000L;
				AstrolabeClient.LOG.warn("Shared map sync paused: {}", e.getMessage());
			}
		} finally {
			updateDownloadStatus();
		}
	}

	private static void updateDownloadStatus() {
		downloadPolicy.observe(active() && MapSettings.get().sharedMap,
				requested.size() + retainedRequested.size(), !deferredRegions.isEmpty(), maxDownloadBatch,
				System.currentTimeMillis() < downloadPausedUntil, System.currentTimeMillis());
	}

	/**
	 * First applies every finished download batch, then submits new batches while fetch slots are
	 * free, and finally releases one deferred region.
	 */
	private static void pumpDownloads() throws IOException {
		for (var result : downloads.drain()) {
			var batch = downloadBatches.remove(result.key());
			// The batch is removed before the epoch check so stale entries do not pile up in
			// downloadBatches.
			if (batch == null || result.epoch() != epoch) continue;
			for (var item : batch) {
				if (item.retained()) retainedRequested.remove(item.hash());
				else requested.remove(item.key());
			}
			if (result.failure() != null) {
				// A failed batch defers every region it touched, decoding x from the key's high 32
				// bits and z from the low 32 bits, and pauses new downloads for one second.
				for (var item : batch) defer((int) (item.key() >> 32), (int) item.key());
				downloadPausedUntil = System.currentTimeMillis() + 1_000L;
				if (System.currentTimeMillis() > nextWarning) {
					nextWarning = System.currentTimeMillis() + 60_000L;
					AstrolabeClient.LOG.warn("Shared terrain could not load: {}", result.failure().getMessage());
				}
				continue;
			}
			for (int i = 0; i < batch.size(); i++) {
				var item = batch.get(i);
				// readTiles returns its list in batch order, so position i in the result belongs
				// to request i.
				SurfaceTile tile = result.value().get(i);
				if (item.retained()) {
					retainedHot.put(item.hash(), tile);
				} else {
					// If the manifest moved this key to another hash while the fetch ran, the tile
					// is dropped and its region deferred so it is asked for again.
					if (!index.matches(item.key(), item.hash())) {
						defer(tile.x(), tile.z());
						continue;
					}
					hot.put(item.key(), tile);
				}
				changed(tile.x(), tile.z());
				// A cache write that fails is skipped, so the tile stays shown and the other results
				// are still handled.
				try {
					Files.createDirectories(directory);
					Path file = directory.resolve(tile.hash() + ".json");
					if (!Files.exists(file)) {
						Files.write(file, tile.canonical().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
						trimCache();
					}
				} catch (IOException ignored) {}
			}
		}
		updateDownloadStatus();
		// Batches are sized from downloadPolicy's current batch size and submitted until no fetch
		// slot is free, nothing is queued, or a pause begins.
		while (active() && MapSettings.get().sharedMap && downloads.available() && System.currentTimeMillis() >= downloadPausedUntil) {
			var batch = selectDownloadBatch(downloadPolicy.status().batchSize());
			if (batch.isEmpty()) break;
			long id = ++downloadSequence;
			var immutable = List.copyOf(batch);
			downloadBatches.put(id, immutable);
			downloads.submit(id, epoch, "", () -> readTiles(immutable));
		}
		retryDeferredRegion();
	}

	/**
	 * Merges both queues, drops visible keys that lost their index entry or are already cached,
	 * sorts by downloadPolicy's nearest order, and keeps at most limit requests with distinct
	 * hashes; for example with limit 8 and 10 distinct candidates the two farthest are offered
	 * back to their queues.
	 */
	private static List<TileRequest> selectDownloadBatch(int limit) {
		var candidates = new ArrayList<TileRequest>();
		retainedRequests.drainTo(candidates);
		var visible = new ArrayList<Long>();
		visibleRequests.drainTo(visible);
		for (long key : visible) {
			String hash = index.get(key);
			if (hash == null) {
				requested.remove(key);
				continue;
			}
			SurfaceTile tile = hot.get(key);
			if (tile != null && tile.hash().equals(hash)) {
				requested.remove(key);
				continue;
			}
			candidates.add(new TileRequest(key, hash, false));
		}
		var nearest = downloadPolicy.nearest(1);
		candidates.sort((a, b) -> nearest.compare(a.key(), b.key()));
		var selected = new ArrayList<TileRequest>(limit);
		var hashes = new HashSet<String>();
		for (var item : candidates) {
			// A repeated hash is fetched once; the extra request is released from tracking so its
			// caller can ask again later.
			if (!hashes.add(item.hash())) {
				if (item.retained()) retainedRequested.remove(item.hash());
				else requested.remove(item.key());
			} else if (selected.size() < limit) selected.add(item);
			else {
				boolean queued = item.retained() ? retainedRequests.offer(item) : visibleRequests.offer(item.key());
				// A request that cannot be requeued is released and its region deferred rather
				// than lost silently.
				if (!queued) {
					if (item.retained()) retainedRequested.remove(item.hash());
					else requested.remove(item.key());
					defer((int) (item.key() >> 32), (int) item.key());
				}
			}
		}
		return selected;
	}

	private static boolean uploadReady() {
		return initialized && !stopped && active() && MapSettings.get().shareTerrain && !incoming.isEmpty() && System.currentTimeMillis() >= nextUpload;
	}

	/**
	 * Returns true only after a successful upload; failures back off 2 seconds doubling up to 60
	 * seconds and log at most one warning per minute.
	 */
	private static boolean uploadCycle() {
		if (!uploadReady()) return false;
		try {
			if (!GeographyPolicy.uploads(version)) return false;
			upload();
			uploadFailures = 0;
			nextUpload = 0L;
			return true;
		} catch (Exception failure) {
			if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
			uploadFailures = Math.min(6, uploadFailures + 1);
			nextUpload = System.currentTimeMillis() + Math.min(60_000L, 1_000L << uploadFailures);
			if (System.currentTimeMillis() > nextWarning) {
				nextWarning = System.currentTimeMillis() + 60_000L;
				AstrolabeClient.LOG.warn("Terrain upload paused: {}", failure.getMessage());
			}
			return false;
		}
	}

	private static JsonObject object(String body) throws IOException {
		try {
			return JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("Invalid shared map response", e);
		}
	}

	/**
	 * Request bodies are always gzip-compressed JSON; a null body turns the call into a GET.
	 */
	private static byte[] request(String path, JsonObject body, String token, int limit) throws Exception {
		return requestBytes(path, body == null ? null : compress(body), token, limit);
	}

	private static byte[] compress(JsonObject body) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var gzip = new GZIPOutputStream(bytes)) {
			gzip.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static byte[] requestBytes(String path, byte[] body, String token, int limit) throws Exception {
		return requestBytes(path, body, token, limit, -1L);
	}

	// A non-negative sharing generation sends asynchronously so stopSharing() can cancel the request.
	private static byte[] requestBytes(String path, byte[] body, String token, int limit, long sharing) throws Exception {
		// Each request has a 10-second timeout and asks for JSON, optionally gzip-encoded.
		var builder = HttpRequest.newBuilder(root.resolve(path))
				.timeout(Duration.ofSeconds(10))
				.header("Accept", "application/json")
				.header("Accept-Encoding", "gzip")
				.header("User-Agent", "Astrolabe/Atlas");
		if (token != null) builder.header("Authorization", "Bearer " + token);
		if (body == null) builder.GET();
		else builder.header("Content-Type", "application/json").header("Content-Encoding", "gzip").POST(HttpRequest.BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> reply;
		// Without a sharing generation the request runs synchronously; either way the body
		// subscriber stops reading after limit bytes.
		if (sharing < 0L) {
			reply = http.send(builder.build(), info -> HttpResponse.BodySubscribers.limiting(
					HttpResponse.BodySubscribers.ofByteArray(), limit));
		} else {
			CompletableFuture<HttpResponse<byte[]>> future;
			// The generation check and the registration in activeUpload happen under uploadGate,
			// so stopSharing cannot slip between them.
			synchronized (uploadGate) {
				if (sharing != uploadGeneration || !active() || !MapSettings.get().shareTerrain) {
					throw new CancellationException("Terrain sharing stopped");
				}
				future = http.sendAsync(builder.build(), info -> HttpResponse.BodySubscribers.limiting(
						HttpResponse.BodySubscribers.ofByteArray(), limit));
				activeUpload = future;
			}
			try {
				// Waits 12 seconds, just beyond the request timeout, and cancels the future in the
				// finally block if it is still running.
				reply = future.get(12, TimeUnit.SECONDS);
			} finally {
				synchronized (uploadGate) {
					if (activeUpload == future) activeUpload = null;
				}
				if (!future.isDone()) future.cancel(true);
			}
		}
		// A 401 invalidates the cached account identity and drops the session so the next upload
		// starts a new one.
		if (reply.statusCode() == 401) {
			SharedAccountIdentity.invalidate();
			sessionId = null;
			throw new IOException("Shared map account verification required");
		}
		if (reply.statusCode() != 200)
			throw new IOException("Shared map HTTP " + reply.statusCode() + errorCode(reply.body()));
		if (!reply.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT).startsWith("application/json"))
			throw new IOException("Invalid shared map content type");
		String encoding = reply.headers().firstValue("Content-Encoding").orElse("identity");
		if ("identity".equalsIgnoreCase(encoding)) return reply.body();
		if (!"gzip".equalsIgnoreCase(encoding)) throw new IOException("Unsupported shared map compression");
		// The size limit above applies to compressed bytes; reading limit + 1 decompressed bytes
		// detects an expanded body that is too large.
		try (var gzip = new GZIPInputStream(new ByteArrayInputStream(reply.body()))) {
			byte[] decoded = gzip.readNBytes(limit + 1);
			if (decoded.length > limit) throw new IOException("Shared map response too large");
			return decoded;
		}
	}

	/**
	 * Adds the server's error code to messages only when it is 1 to 64 lowercase letters or
	 * underscores, so other response text never reaches the log.
	 */
	static String errorCode(byte[] body) {
		try {
			var error = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("error");
			String code = error.get("code").getAsString();
			return code.matches("[a-z_]{1,64}") ? " (" + code + ")" : "";
		} catch (RuntimeException invalid) {
			return "";
		}
	}

	private static JsonObject requestJson(String path, JsonObject body, String token) throws Exception {
		return object(new String(request(path, body, token, 512 * 1024), StandardCharsets.UTF_8));
	}

	/**
	 * Rejects any reply or saved listing not marked with API version 1 and the fixed world and
	 * generation names used in requests.
	 */
	private static void identity(JsonObject json) throws IOException {
		if (!json.has("api_version") || json.get("api_version").getAsInt() != 1
				|| !"abex".equals(json.get("world").getAsString())
				|| !"abex-1".equals(json.get("generation").getAsString()))
			throw new IOException("Shared map generation mismatch");
	}

	/**
	 * Applies finished manifest pages, then starts the next pull once the single fetch slot is
	 * free and nextPull has passed.
	 */
	private static void pumpManifest() throws Exception {
		for (var result : manifests.drain()) {
			// Results from an older epoch, or requested for a cursor that has since moved, are
			// skipped.
			if (result.epoch() != epoch || result.key() != cursor) continue;
			if (result.failure() != null) throw result.failure();
			long previous = cursor;
			var reply = result.value();
			identity(reply);
			long next = reply.get("release").getAsLong();
			if (next < previous) throw new IOException("Shared map revision moved backwards");
			maxDownloadBatch = manifestBatchLimit(reply);
			var tiles = reply.getAsJsonArray("tiles");
			if (tiles.size() > 4096) throw new IOException("Oversized shared manifest");
			for (var element : tiles) {
				var entry = element.getAsJsonObject();
				int x = entry.get("x").getAsInt();
				int z = entry.get("z").getAsInt();
				String hash = entry.get("hash").getAsString();
				// A whole page is rejected if any coordinate is beyond 1,875,000 tiles, any hash
				// is malformed, or a new key would push the index past its limit.
				if (Math.abs((long) x) > 1_875_000L || Math.abs((long) z) > 1_875_000L || !hash.matches("[a-f0-9]{64}")
						|| index.size() >= SurfaceIndex.LIMIT && !index.containsKey(SurfaceTile.key(x, z)))
					throw new IOException("Invalid shared manifest");
				long key = SurfaceTile.key(x, z);
				String old = index.put(key, hash);
				regions.add(SurfaceTile.key(Math.floorDiv(x, 32), Math.floorDiv(z, 32)));
				if (!hash.equals(old)) changed(x, z);
			}
			// Paging continues only while the server says there is more and the release actually
			// advanced, so a page that does not move the cursor cannot loop.
			boolean more = reply.get("has_more").getAsBoolean() && next != previous;
			cursor = next;
			// While paging, the index is saved at most every 15 seconds, and always after the
			// final page.
			if (next != previous && (System.currentTimeMillis() >= nextIndexSave || !more)) {
				saveIndex();
				nextIndexSave = System.currentTimeMillis() + 15_000L;
			}
			failures = 0;
			nextPull = more ? 0L : System.currentTimeMillis() + 5_000L;
		}
		if (manifests.available() && System.currentTimeMillis() >= nextPull) {
			long previous = cursor;
			manifests.submit(previous, epoch, "", () -> requestJson("manifest?after=" + previous + "&limit=4096", null, null));
		}
	}

	/**
	 * Absent means the normal batch; a present value must be a one- or two-digit integer from 1 to
	 * BOOST_BATCH, so 0, 7.5, -1 or 100 make the manifest fail.
	 */
	static int manifestBatchLimit(JsonObject reply) throws IOException {
		if (!reply.has("max_batch_tiles")) return SurfaceDownloadPolicy.NORMAL_BATCH;
		try {
			var value = reply.get("max_batch_tiles");
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
					|| !value.getAsString().matches("[0-9]{1,2}")) throw new IllegalArgumentException();
			int limit = value.getAsInt();
			if (limit < 1 || limit > SurfaceDownloadPolicy.BOOST_BATCH) throw new IllegalArgumentException();
			return limit;
		} catch (RuntimeException invalid) {
			throw new IOException("Invalid shared map download limit", invalid);
		}
	}

	/**
	 * Runs on a fetch thread: fills each slot from the disk cache when the file parses and
	 * matches, and fetches the rest in one request that keeps batch order.
	 */
	private static List<SurfaceTile> readTiles(List<TileRequest> batch) throws Exception {
		var result = new ArrayList<SurfaceTile>(Collections.nCopies(batch.size(), null));
		var missing = new ArrayList<Integer>();
		for (int i = 0; i < batch.size(); i++) {
			var item = batch.get(i);
			Path file = directory.resolve(item.hash() + ".json");
			if (Files.isRegularFile(file)) {
				// Cached files over 256 KiB, or that fail to parse or verify, are deleted and
				// fetched again.
				if (Files.size(file) > 256 * 1024) {
					Files.delete(file);
					missing.add(i);
				} else try {
					result.set(i, verifiedTile(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)), item));
				} catch (RuntimeException | IOException invalid) {
					Files.deleteIfExists(file);
					missing.add(i);
				}
			} else missing.add(i);
		}
		if (!missing.isEmpty()) {
			awaitDownloadTurn();
			var body = new JsonObject();
			body.addProperty("api_version", 1);
			body.addProperty("world", "abex");
			body.addProperty("generation", "abex-1");
			var hashes = new JsonArray();
			for (int i : missing) hashes.add(batch.get(i).hash());
			body.add("hashes", hashes);
			// The response limit uses the full batch size; for 4 requests it is 4 × (262,144 +
			// 128) + 256 = 1,049,344 bytes.
			int responseLimit = batch.size() * (256 * 1024 + 128) + 256;
			var reply = object(new String(request("objects", body, null, responseLimit), StandardCharsets.UTF_8));
			var decoded = verifiedBatch(reply, missing.stream().map(batch::get).toList());
			for (int n = 0; n < missing.size(); n++) result.set(missing.get(n), decoded.get(n));
		}
		return List.copyOf(result);
	}

	// Spaces network downloads at least 50 ms apart across all fetch threads.
	private static void awaitDownloadTurn() throws InterruptedException {
		// Reserves the next slot under the lock, then sleeps outside it; with now at 0 and the
		// next slot at 30 ms, this caller waits 30 ms and moves the next slot to 80 ms.
		final long wait;
		synchronized (downloadPace) {
			long now = System.nanoTime();
			long start = Math.max(now, nextNetworkDownload);
			nextNetworkDownload = start + TimeUnit.MILLISECONDS.toNanos(50L);
			wait = start - now;
		}
		if (wait > 0L) TimeUnit.NANOSECONDS.sleep(wait);
	}

	/**
	 * Requires one object per expected request in the same order, each with the expected hash and
	 * a tile that verifies; any parse error becomes an IOException.
	 */
	static List<SurfaceTile> verifiedBatch(JsonObject reply, List<TileRequest> expected) throws IOException {
		if (expected.isEmpty() || expected.size() > SurfaceDownloadPolicy.BOOST_BATCH) throw new IOException("Invalid shared terrain batch size");
		try {
			identity(reply);
			var objects = reply.getAsJsonArray("objects");
			if (objects.size() != expected.size()) throw new IOException("Incomplete shared terrain batch");
			var result = new ArrayList<SurfaceTile>(expected.size());
			for (int n = 0; n < expected.size(); n++) {
				var item = expected.get(n);
				var entry = objects.get(n).getAsJsonObject();
				if (!item.hash().equals(entry.get("hash").getAsString()))
					throw new IOException("Unexpected shared terrain object");
				result.add(verifiedTile(entry.get("tile"), item));
			}
			return List.copyOf(result);
		} catch (RuntimeException invalid) {
			throw new IOException("Invalid shared terrain batch", invalid);
		}
	}

	/**
	 * The parsed tile must hash to the requested hash and sit at the requested key, so a correct
	 * body for another position is rejected.
	 */
	private static SurfaceTile verifiedTile(JsonElement value, TileRequest expected) throws IOException {
		try {
			SurfaceTile tile = SurfaceTile.parse(value.getAsJsonArray());
			if (!tile.hash().equals(expected.hash()) || tile.key() != expected.key())
				throw new IllegalArgumentException("Hash mismatch");
			return tile;
		} catch (RuntimeException invalid) {
			throw new IOException("Invalid shared map object", invalid);
		}
	}

	/**
	 * Sends one batch of pending captures, opening or renewing the session first; each step
	 * rechecks epoch and generation so a stop or reset mid-request leaves no state behind.
	 */
	private static void upload() throws Exception {
		long startEpoch = epoch;
		long sharing = uploadGeneration;
		String user = username;
		if (user == null) return;
		if (ownedEpoch != startEpoch) {
			owned.clear();
			ownedEpoch = startEpoch;
		}
		String token = SharedAccountIdentity.token(user);
		// Captures from earlier epochs are discarded before anything is selected.
		incoming.entrySet().removeIf(entry -> entry.getValue().epoch != startEpoch);
		if (sessionId == null || sessionEpoch != startEpoch || System.currentTimeMillis() >= sessionExpires) {
			var reply = object(new String(requestBytes("session", compress(new JsonObject()), token, 512 * 1024, sharing), StandardCharsets.UTF_8));
			identity(reply);
			if (startEpoch != epoch || sharing != uploadGeneration) return;
			sessionEpoch = startEpoch;
			sessionId = reply.get("session_id").getAsString();
			serverOffset = reply.get("issued_at").getAsLong() - System.currentTimeMillis();
			// Expiry is moved to the local clock with a 5-second margin; for example issued_at
			// 1,000 seen locally at 900 gives offset 100, and expires_at 61,000 becomes 55,900.
			sessionExpires = reply.get("expires_at").getAsLong() - serverOffset - 5_000L;
			sequence = 0L;
		}
		if (startEpoch != epoch) return;
		var selected = new ArrayList<Capture>();
		int bytes = 0;
		// Live captures go first; legacy ones are only sent once no live capture is waiting.
		boolean legacy = incoming.values().stream().noneMatch(held -> held.epoch == startEpoch && !held.legacy);
		for (var capture : incoming.values()) {
			if (capture.epoch != startEpoch || capture.legacy != legacy) continue;
			// A live capture older than 25 seconds is swapped for a legacy copy and a recapture
			// flagged; the replace call leaves a capture that was updated meanwhile untouched.
			if (!capture.legacy && System.currentTimeMillis() - capture.at > 25_000L) {
				incoming.replace(capture.tile.key(), capture, new Capture(capture.tile, capture.at, capture.epoch, true));
				recapture.set(true);
				continue;
			}
			int length = capture.tile.canonical().length();
			// A batch holds at most 64 captures and 3 MiB of canonical text before compression.
			if (bytes + length > 3 * 1_048_576) break;
			selected.add(capture);
			bytes += length;
			if (selected.size() == 64) break;
		}
		if (selected.isEmpty()) return;
		// Builds and compresses the post, dropping the last selected capture until the gzip body
		// fits in 512 KiB.
		while (true) {
		long oldest = selected.stream().mapToLong(Capture::at).min().orElseThrow();
		var body = new JsonObject();
		body.addProperty("api_version", 1);
		body.addProperty("world", "abex");
		body.addProperty("generation", "abex-1");
		body.addProperty("source", legacy ? "legacy" : "live");
		body.addProperty("session_id", sessionId);
		body.addProperty("sequence", sequence + 1L);
		// observed_at is the oldest capture time in the batch, moved to the server clock.
		body.addProperty("observed_at", oldest + serverOffset);
		var tiles = new JsonArray();
		for (var capture : selected) {
			var tile = new JsonObject();
			tile.addProperty("hash", capture.tile.hash());
			// The full tile body is sent only when this epoch has not sent the hash and the
			// manifest does not already hold it at this key.
			if (!owned.contains(capture.tile.hash()) && !index.matches(capture.tile.key(), capture.tile.hash()))
				tile.add("tile", capture.tile.json());
			tiles.add(tile);
		}
		body.add("tiles", tiles);
		byte[] encoded = compress(body);
		if (encoded.length <= 512 * 1024) {
			if (startEpoch != epoch || sharing != uploadGeneration || !MapSettings.get().shareTerrain) return;
			sequence++;
			var reply = object(new String(requestBytes("observations", encoded, token, 512 * 1024, sharing), StandardCharsets.UTF_8));
			identity(reply);
			if (startEpoch != epoch || sharing != uploadGeneration) return;
			if (!reply.has("results") || reply.getAsJsonArray("results").size() != selected.size())
				throw new IOException("Incomplete shared map receipt");
			for (int i = 0; i < selected.size(); i++) {
				var receipt = reply.getAsJsonArray("results").get(i).getAsJsonObject();
				var capture = selected.get(i);
				if (!capture.tile.hash().equals(receipt.get("hash").getAsString())
						|| !Set.of("accepted", "pending", "duplicate", "empty").contains(receipt.get("status").getAsString()))
					throw new IOException("Invalid shared map receipt");
				// The two-argument remove keeps a newer capture of the same key that arrived
				// during the request.
				incoming.remove(capture.tile.key(), capture);
				if ("pending".equals(receipt.get("status").getAsString()))
					confirmation.waitFor(capture.tile.key(), System.currentTimeMillis());
				else confirmation.complete(capture.tile.key());
				// sent and owned are emptied entirely once they reach 8192 entries, which only
				// causes some tiles to be resent.
				if (sent.size() >= 8192) sent.clear();
				sent.put(capture.tile.key(), new Local(capture.tile.hash(), System.currentTimeMillis()));
				if (owned.size() >= 8192) owned.clear();
				owned.add(capture.tile.hash());
			}
			return;
		}
		// A single capture that still exceeds the limit fails the cycle and triggers the upload
		// backoff.
		if (selected.size() == 1) throw new IOException("Compressed surface tile exceeds upload limit");
		// The dropped capture stays in incoming and can go out in a later cycle.
		selected.removeLast();
		}
	}

	/**
	 * Prefers the binary index; otherwise migrates a legacy JSON listing up to 12 MiB and saves it
	 * in binary form; any failure leaves an empty index with cursor 0 so the manifest is pulled
	 * again from the start.
	 */
	private static void loadIndex() {
		try {
			Files.createDirectories(directory);
			Path binary = directory.resolve("index.bin");
			Path legacy = directory.resolve("index.json");
			if (Files.isRegularFile(binary)) cursor = index.load(binary);
			else if (Files.isRegularFile(legacy) && Files.size(legacy) <= 12 * 1024 * 1024) {
				JsonObject listing = object(Files.readString(legacy));
				identity(listing);
				for (var e : listing.getAsJsonArray("tiles")) {
					var row = e.getAsJsonArray();
					int x = row.get(0).getAsInt(), z = row.get(1).getAsInt();
					if (Math.abs((long) x) > 1_875_000L || Math.abs((long) z) > 1_875_000L)
						throw new IOException("Invalid cache coordinate");
					index.put(SurfaceTile.key(x, z), row.get(2).getAsString());
				}
				cursor = listing.get("release").getAsLong();
				saveIndex();
			}
			// Regions are rebuilt from every loaded key using the same floor division as changed.
			index.forEachKey(key -> regions.add(SurfaceTile.key(Math.floorDiv((int) (key >> 32), 32), Math.floorDiv((int) key, 32))));
		} catch (Exception ignored) {
			index.clear();
			regions.clear();
			cursor = 0;
		}
	}

	private static void saveIndex() throws IOException {
		index.save(directory.resolve("index.bin"), cursor);
	}

	/**
	 * Runs at most once a minute and deletes cached object files, oldest modification time first,
	 * until they total at most 128 MiB; a file whose time cannot be read sorts as oldest.
	 */
	private static void trimCache() throws IOException {
		if (System.currentTimeMillis() < nextTrim) return;
		nextTrim = System.currentTimeMillis() + 60_000L;
		try (Stream<Path> files = Files.list(directory)) {
			var objects = files.filter(file -> file.getFileName().toString().matches("[a-f0-9]{64}\\.json"))
					.sorted(Comparator.comparingLong(file -> {
						try {
							return Files.getLastModifiedTime(file).toMillis();
						} catch (IOException e) {
							return 0L;
						}
					}))
					.toList();
			long bytes = 0;
			for (Path p : objects) bytes += Files.size(p);
			// Oldest objects are deleted first until the cache fits.
			for (Path p : objects) {
				if (bytes <= 128L * 1024 * 1024) break;
				long size = Files.size(p);
				Files.deleteIfExists(p);
				bytes -= size;
			}
		}
	}
}
