/*
 * Drives browsing and timed playback of past map snapshots on the client, switching the shown map
 * between the live atlas and a chosen history entry. The entry index is fetched on a single
 * background worker, and snapshots come from a lazily created HistorySession, get live flag
 * fallbacks and are painted through ClaimPainter before view() returns them. All static state is
 * changed on the client thread; background results are posted back through Minecraft.execute and
 * dropped when the generation counter has moved on. tick() advances playback and calls hide() or
 * stop() when the map screen closes or the connection is disallowed.
 */
package dev.bribeza.astrolabe.data;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.map.ClaimPainter;
import dev.bribeza.astrolabe.map.WorldContext;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import xaero.map.gui.GuiMap;

public final class MapHistory {
    /**
     * One daemon thread runs cache cleanup and index fetches in submission order, so they never
     * run at once and never keep the JVM alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread worker = new Thread(runnable, "Astrolabe history");
        worker.setDaemon(true);
        return worker;
    });
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Treated in index order, with the live view sitting just past the last entry; playback walks
     * upward from index 0.
     */
    private static List<HistoryIndex.Entry> entries = List.of();
    /**
     * Raw snapshot currently shown, or null for live; presentation is that snapshot with flag
     * fallbacks applied.
     */
    private static Snapshot displayed;
    private static Snapshot presentation;
    /**
     * Flag catalog the cached presentations were built against, compared by identity so a new live
     * catalog object invalidates them all.
     */
    private static FlagCatalog presentationFlags;
    /**
     * Access-ordered, so the first key is the least recently used; trimming the first key until
     * twelve remain makes this an LRU cache keyed by raw snapshot.
     */
    private static final LinkedHashMap<Snapshot, Snapshot> presentations =
            new LinkedHashMap<>(8, 0.75F, true);
    /**
     * selected is the entry on screen, requested the one most recently asked for; they differ
     * while a load is pending.
     */
    private static HistoryIndex.Entry selected;
    private static HistoryIndex.Entry requested;
    /**
     * Ticket counter: load, goLive, hide and stop bump it, and each async callback captures a
     * value and does nothing if it changed. Volatile because the future callback also reads it off
     * the client thread.
     */
    private static volatile long generation;
    private static boolean indexBusy;
    private static boolean loading;
    private static boolean loaded;
    private static boolean playing;
    private static boolean opened;
    private static int speed = 1;
    /**
     * Direction of travel through entries, +1 or -1, used to decide which neighbours preload
     * hints.
     */
    private static int travel = -1;
    private static String error = "";
    private static long nextFrame;
    private static long indexLoadedAt;
    /**
     * Bumped by stop so warm-up callbacks from an abandoned session are ignored.
     */
    private static long sessionGeneration;
    private static long selectionStarted;
    private static Path cacheRoot;
    private static volatile HistorySession session;
    private static boolean sharedParts;
    private static BooleanSupplier connectionAllowed = WorldContext::allowed;

    private MapHistory() {
    }

    /**
     * Must run before any load or preload, since ensureSession resolves its directories from
     * cacheRoot. Queuing the cleanup on the worker makes it finish before any index fetch queued
     * later.
     */
    public static void initialize(Path dataDirectory) {
        cacheRoot = dataDirectory.resolve("history-temp");
        WORKER.execute(() -> {
            try {
                HistoryCache.clearAbandoned(cacheRoot);
            } catch (IOException exception) {
                AstrolabeClient.LOG.warn("Could not remove old history cache", exception);
            }
        });
        // Closes whatever session is active at JVM exit, ignoring close failures.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            HistorySession active = session;
            if (active != null) {
                try {
                    active.close();
                } catch (IOException ignored) {
                }
            }
        }, "Astrolabe history cleanup"));
    }

    /**
     * Returns the live snapshot untouched when no history is shown. Otherwise it reuses the cached
     * presentation, rebuilding it from displayed if the live flag catalog object has been replaced
     * since it was built.
     */
    public static Snapshot view(Snapshot live) {
        if (displayed == null) {
            return live;
        }
        if (presentationFlags != live.atlas().flags()) {
            presentationFlags = live.atlas().flags();
            presentations.clear();
            presentation = null;
        }
        if (presentation == null) {
            presentation = presentations.computeIfAbsent(
                    displayed,
                    snapshot -> snapshot.withFlagFallback(presentationFlags));
            while (presentations.size() > 12) {
                presentations.remove(presentations.keySet().iterator().next());
            }
        }
        return presentation;
    }

    public static List<HistoryIndex.Entry> entries() {
        return entries;
    }

    public static boolean active() {
        return displayed != null;
    }

    public static boolean opened() {
        return opened;
    }

    public static void open() {
        if (!connectionAllowed.getAsBoolean()) {
            return;
        }
        opened = true;
        ensureLoaded();
    }

    public static int speed() {
        return speed;
    }

    public static void pause() {
        playing = false;
    }

    /**
     * Doubles through 1, 2, 4, 8, 16 and wraps back to 1, restarting the frame timer from now.
     */
    public static void cycleSpeed() {
        speed = speed == 16 ? 1 : speed * 2;
        nextFrame = System.nanoTime() + frameNanos();
        if (playing && selected != null) {
            preload(entries.indexOf(selected));
        }
    }

    private static long frameNanos() {
        // Three seconds per frame divided by speed; at speed 4 a frame lasts 750 ms.
        return TimeUnit.SECONDS.toNanos(3) / speed;
    }

    public static boolean busy() {
        return indexBusy || loading;
    }

    public static boolean playing() {
        return playing;
    }

    public static String error() {
        return error;
    }

    public static String selectedId() {
        return selected == null ? "" : selected.id();
    }

    public static String cursorId() {
        // While a load is pending, the cursor shows the requested entry rather than the one still
        // on screen.
        return loading && requested != null ? requested.id() : selectedId();
    }

    public static String cursorLabel() {
        return loading && requested != null ? date(requested.capturedAt()) : label();
    }

    public static String label() {
        return selected == null ? "Live" : date(selected.capturedAt());
    }

    public static String date(long capturedAt) {
        return DATE.format(Instant.ofEpochMilli(capturedAt));
    }

    public static void ensureLoaded() {
        // && binds tighter than ||, so this skips when the index loaded within the last 60
        // seconds, or when a fetch is already running.
        if (loaded && System.currentTimeMillis() - indexLoadedAt <= 60_000L || indexBusy) {
            return;
        }
        refresh();
    }

    public static void refresh() {
        if (!connectionAllowed.getAsBoolean() || indexBusy || TerritoryStore.server() == null) {
            return;
        }
        // The ticket is captured without bumping generation, so any later load, goLive, hide or
        // stop makes this fetch's result be discarded.
        long ticket = generation;
        indexBusy = true;
        error = "";
        WORKER.execute(() -> {
            try {
                var response = AtlasHttp.fetch(AtlasHttp.historyEndpoint(null), "");
                HistoryIndex result = HistoryIndex.parse(response.body());
                Minecraft.getInstance().execute(() -> {
                    if (ticket != generation) {
                        return;
                    }
                    entries = result.entries();
                    sharedParts = result.sharedParts();
                    loaded = true;
                    indexLoadedAt = System.currentTimeMillis();
                    indexBusy = false;
                    if (!entries.isEmpty()) {
                        // When live, warms the newest entry and its neighbours; otherwise warms
                        // around the current selection.
                        preload(selected == null ? entries.size() - 1 : entries.indexOf(selected));
                    }
                });
            } catch (Exception exception) {
                // A failed fetch still counts as loaded, so ensureLoaded waits 60 seconds before
                // trying again; retry() goes straight to refresh().
                Minecraft.getInstance().execute(() -> {
                    if (ticket != generation) {
                        return;
                    }
                    loaded = true;
                    indexLoadedAt = System.currentTimeMillis();
                    indexBusy = false;
                    error = "Couldn't load history";
                });
            }
        });
    }

    public static void select(HistoryIndex.Entry entry) {
        playing = false;
        load(entry);
    }

    public static void retry() {
        if (requested != null) {
            select(requested);
        } else {
            refresh();
        }
    }

    private static void load(HistoryIndex.Entry entry) {
        if (!connectionAllowed.getAsBoolean() || entry == null || TerritoryStore.server() == null) {
            return;
        }
        // Skips a repeat request for the entry already pending or already shown, but only when
        // there is no error, so the same entry can be retried after a failure.
        if (entry.equals(requested) && (loading || entry.equals(selected)) && error.isEmpty()) {
            return;
        }
        HistoryIndex.Entry cursor = requested != null ? requested : selected;
        // Direction comes from relative index: a cursor at 5 and a target at 3 gives travel -1.
        if (cursor != null && entries.indexOf(cursor) != entries.indexOf(entry)) {
            travel = entries.indexOf(entry) > entries.indexOf(cursor) ? 1 : -1;
        }
        requested = entry;
        // A new ticket voids pending index results too, which is why indexBusy is cleared here
        // rather than left stuck.
        long ticket = ++generation;
        indexBusy = false;
        loading = true;
        error = "";
        selectionStarted = System.nanoTime();
        try {
            ensureSession();
        } catch (IOException exception) {
            loading = false;
            error = "Couldn't open map history";
            return;
        }
        HistorySession current = session;
        // select is called before the cache check so the session knows the current target either
        // way; a cached hit is applied at once and its completion handler does the preloading.
        CompletableFuture<Snapshot> future = current.select(entry);
        Snapshot cached = current.cached(entry);
        if (cached != null) {
            apply(entry, cached, ticket);
            return;
        }
        future.whenComplete((snapshot, failure) -> {
            // Checked on the completing thread to avoid posting stale work, then checked again on
            // the client thread because generation may change in between.
            if (ticket != generation) {
                return;
            }
            Minecraft.getInstance().execute(() -> {
                if (ticket != generation) {
                    return;
                }
                if (failure == null) {
                    apply(entry, snapshot, ticket);
                } else {
                    loading = false;
                    playing = false;
                    error = "Couldn't load this snapshot";
                }
            });
        });
        preload(entries.indexOf(entry));
    }

    /**
     * Builds the flagged presentation, lets ClaimPainter prepare it with a cancel check tied to
     * the ticket, and only commits the new view when painting completes. displayed keeps the raw
     * snapshot so view() can rebuild it later against newer flags.
     */
    private static void apply(HistoryIndex.Entry entry, Snapshot snapshot, long ticket) {
        if (ticket != generation) {
            return;
        }
        FlagCatalog liveFlags = TerritoryStore.live().atlas().flags();
        if (presentationFlags != liveFlags) {
            presentationFlags = liveFlags;
            presentations.clear();
        }
        Snapshot ready = presentations.computeIfAbsent(
                snapshot, value -> value.withFlagFallback(liveFlags));
        ClaimPainter.prepareSnapshot(
                ready,
                () -> ticket == generation,
                () -> {
                    if (ticket != generation) {
                        return;
                    }
                    displayed = snapshot;
                    presentation = ready;
                    presentationFlags = liveFlags;
                    selected = entry;
                    loading = false;
                    nextFrame = System.nanoTime() + frameNanos();
                    if (Boolean.getBoolean("astrolabe.historyMetrics")) {
                        AstrolabeClient.LOG.info(
                                "History selected {} in {} ms",
                                entry.id(),
                                (System.nanoTime() - selectionStarted) / 1_000_000.0);
                    }
                    while (presentations.size() > 12) {
                        presentations.remove(presentations.keySet().iterator().next());
                    }
                    TerritoryStore.viewChanged();
                    preload(entries.indexOf(entry));
                });
    }

    /**
     * sharedParts is read only when the session is created, so a later index change does not alter
     * an existing session's downloader. The object store sits beside history-temp under the data
     * directory.
     */
    private static void ensureSession() throws IOException {
        if (session == null) {
            long createdFor = ++sessionGeneration;
            session = new HistorySession(
                    new HistoryCache(cacheRoot),
                    new HistoryDownloader(
                            cacheRoot.getParent().resolve("history-objects"), sharedParts),
                    TerritoryStore.live(),
                    snapshot -> Minecraft.getInstance().execute(() -> {
                        // Warms snapshots the session reports only while that same session is
                        // current and the history panel is open.
                        if (createdFor == sessionGeneration && opened) {
                            warm(snapshot);
                        }
                    }));
        }
    }

    /**
     * Prepares a snapshot's presentation and painting ahead of time without showing it; clearing
     * presentation after a flag change forces view() to rebuild against the new catalog.
     */
    private static void warm(Snapshot snapshot) {
        FlagCatalog liveFlags = TerritoryStore.live().atlas().flags();
        if (presentationFlags != liveFlags) {
            presentationFlags = liveFlags;
            presentations.clear();
            presentation = null;
        }
        Snapshot ready = presentations.computeIfAbsent(
                snapshot, value -> value.withFlagFallback(liveFlags));
        ClaimPainter.preloadSnapshot(ready);
        while (presentations.size() > 12) {
            presentations.remove(presentations.keySet().iterator().next());
        }
    }

    /**
     * Hints the target unless it is already requested or selected, then up to 9 entries ahead
     * while playing (7 otherwise) in the travel direction, then 2 behind. With target 10, travel
     * +1 and not playing: 10, 11 to 17, then 9 and 8. Out-of-range indexes are skipped and
     * IOException is swallowed, so preloading is best effort.
     */
    private static void preload(int targetIndex) {
        try {
            ensureSession();
            ArrayList<HistoryIndex.Entry> hints = new ArrayList<>();
            if (targetIndex >= 0 && targetIndex < entries.size()
                    && !entries.get(targetIndex).equals(requested)
                    && !entries.get(targetIndex).equals(selected)) {
                hints.add(entries.get(targetIndex));
            }
            int ahead = playing ? 9 : 7;
            for (int offset = 1; offset <= ahead; offset++) {
                int index = targetIndex + offset * travel;
                if (index >= 0 && index < entries.size()) {
                    hints.add(entries.get(index));
                }
            }
            for (int offset = 1; offset <= 2; offset++) {
                int index = targetIndex - offset * travel;
                if (index >= 0 && index < entries.size()) {
                    hints.add(entries.get(index));
                }
            }
            session.preload(hints);
            for (HistoryIndex.Entry hint : hints) {
                Snapshot cached = session.cached(hint);
                if (cached != null) {
                    warm(cached);
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void step(int direction) {
        if (entries.isEmpty()) {
            return;
        }
        HistoryIndex.Entry cursor = requested != null ? requested : selected;
        // Live, or a cursor no longer in the list, counts as index size; with 5 entries, step(-1)
        // from live selects index 4, and step(+1) from 4 reaches 5 and goes live. Math.max keeps
        // stepping back at index 0.
        int current = cursor == null ? entries.size() : entries.indexOf(cursor);
        if (current < 0) {
            current = entries.size();
        }
        int next = Math.max(0, current + direction);
        if (next >= entries.size()) {
            goLive();
            return;
        }
        travel = direction < 0 ? -1 : 1;
        select(entries.get(next));
    }

    public static void goLive() {
        // Bumping generation cancels any pending snapshot load. loading is true only when leaving
        // a history view, and the live view is committed once ClaimPainter has prepared it.
        long ticket = ++generation;
        indexBusy = false;
        loading = displayed != null;
        playing = false;
        requested = null;
        error = "";
        travel = -1;
        ClaimPainter.prepareSnapshot(TerritoryStore.live(), () -> ticket == generation, () -> {
            if (ticket != generation) {
                return;
            }
            loading = false;
            displayed = null;
            presentation = null;
            selected = null;
            TerritoryStore.viewChanged();
            // On returning live with the panel open, refreshes a stale index and warms the newest
            // entries.
            if (opened) {
                ensureLoaded();
                if (!entries.isEmpty()) {
                    preload(entries.size() - 1);
                }
            }
        });
    }

    public static void togglePlay() {
        if (playing) {
            playing = false;
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        travel = 1;
        playing = true;
        // Starts from the first entry when live or already at the newest; otherwise continues
        // forward from the selection.
        if (selected == null || entries.indexOf(selected) == entries.size() - 1) {
            load(entries.getFirst());
        } else {
            preload(entries.indexOf(selected));
        }
        nextFrame = System.nanoTime() + frameNanos();
    }

    public static void tick() {
        // Disallowed connections tear everything down, a closed map screen only hides the view,
        // and otherwise playback advances one entry once the frame time has passed and no load is
        // pending.
        if (!connectionAllowed.getAsBoolean()) {
            if (opened || active() || loading || loaded || indexBusy || session != null) {
                stop();
            }
            return;
        }
        if (!(Minecraft.getInstance().gui.screen() instanceof GuiMap)) {
            if (opened || active() || loading || indexBusy) {
                hide();
            }
            return;
        }
        if (!playing || loading || System.nanoTime() < nextFrame) {
            return;
        }
        int current = selected == null ? -1 : entries.indexOf(selected);
        // Reaching the last entry stops playback and leaves it shown rather than going live.
        if (current + 1 >= entries.size()) {
            playing = false;
            return;
        }
        load(entries.get(current + 1));
    }

    /**
     * Full reset: drops the index, every cache and the session. The session is cancelled at once
     * and its files are closed on the common pool so the client thread does not wait on disk work.
     */
    public static void stop() {
        ++generation;
        ++sessionGeneration;
        opened = false;
        indexBusy = false;
        loading = false;
        loaded = false;
        playing = false;
        displayed = null;
        presentation = null;
        presentationFlags = null;
        presentations.clear();
        selected = null;
        requested = null;
        error = "";
        entries = List.of();
        HistorySession abandoned = session;
        session = null;
        if (abandoned != null) {
            abandoned.cancel();
            CompletableFuture.runAsync(() -> {
                try {
                    abandoned.close();
                } catch (IOException exception) {
                    AstrolabeClient.LOG.warn("Could not remove history cache", exception);
                }
            });
        }
        TerritoryStore.viewChanged();
    }

    /**
     * Lighter than stop: keeps the index, the presentation cache and the session, so reopening the
     * map can reuse them, and only pauses preloading.
     */
    public static void hide() {
        ++generation;
        opened = false;
        indexBusy = false;
        loading = false;
        playing = false;
        displayed = null;
        presentation = null;
        selected = null;
        requested = null;
        error = "";
        if (session != null) {
            session.pausePreload();
        }
        TerritoryStore.viewChanged();
    }
}
