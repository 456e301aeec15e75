/*
 * A session becomes active only when start accepts the host, and every input method returns early
 * while it is inactive. BalanceParser, LandsObservationProducer or TitleObservationJson turn
 * inputs into serialized events. Every event leaves through emit, which either passes the list
 * straight to the sink or adds it to the open batch. Lands inputs are wrapped as live archive
 * entries and fed to one producer. That producer is flushed when a menu closes or a new
 * interaction starts, and it is reset with the session.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * One collection session: an account on an allowed server, from join to disconnect. It turns
 * balance chat, Lands menus and Land View chat, and tab-list rows into observation events and
 * hands them to the sink, one list per call, or one list per {@link #batch}. Client thread only.
 */
final class PassiveSession {
    /**
     * Passed into every balance and title observation and to the Lands producer.
     */
    private static final int PARSER_VERSION = 1;
    /** Captures taken live have no archive file; their entries name this one. */
    private static final Path LIVE = Path.of("live");

    private final String version;
    private final Consumer<List<String>> sink;
    private final LandsObservationProducer lands;
    private boolean active;
    private String username;
    private UUID profileId;
    private String server;
    private int leaderboardPage;
    private UUID leaderboardCapture;
    private List<String> batch;

    PassiveSession(String version, Consumer<List<String>> sink) {
        this.version = version;
        this.sink = sink;
        // The producer is created once per session object; reset clears it instead of replacing
        // it.
        this.lands = new LandsObservationProducer(version, PARSER_VERSION, UUID::randomUUID);
    }

    /** Null-safe; nothing is collected when the kitpah mod is loaded. */
    static boolean allowed(String host, boolean kitpahPresent) {
        return !kitpahPresent && ServerScope.isAllowed(host);
    }

    boolean active() { return active; }

    /**
     * Starts over for this account and host, and reports the account's own identity (the
     * client_join event). A host outside the scope leaves the session inactive.
     */
    void start(String username, UUID profileId, String host, Instant at) {
        // Resetting first means a rejected host still clears the previous account and any pending
        // rosters.
        reset();
        if (!ServerScope.isAllowed(host)) return;
        this.username = username;
        this.profileId = profileId;
        // orElseThrow relies on normalize agreeing with the isAllowed check just above.
        this.server = ServerScope.normalize(host).orElseThrow();
        active = true;
        // The join event is sent only for an identity that ObservationJson accepts; an invalid
        // identity still activates the session.
        if (ObservationJson.validIdentity(username, profileId)) {
            emit(List.of(ObservationJson.identity(username, profileId, "client_session", UUID.randomUUID(),
                    version, at, server)));
        }
    }

    /** Ends the session; rosters still waiting for pages are dropped. */
    void reset() {
        active = false;
        username = null;
        profileId = null;
        server = null;
        leaderboardPage = 0;
        leaderboardCapture = null;
        lands.reset();
    }

    /**
     * Own and named balances, and leaderboard rows, which belong to the page of the last
     * leaderboard header; a row that does not fit that page, or any invalid claim, is dropped.
     */
    void gameMessage(String plain, Instant at) {
        // accepted is bound only for an Accepted result; any other parse result ends here, as does
        // an inactive session.
        if (!active || !(BalanceParser.parse(plain) instanceof ParseResult.Accepted accepted)) return;
        try {
            BalanceObservation observation = switch (accepted.message()) {
                case ParsedMessage.SelfBalance self -> BalanceObservation.self(UUID.randomUUID(), UUID.randomUUID(),
                        version, PARSER_VERSION, username,
                        ObservationJson.validIdentity(username, profileId) ? profileId : null, self.amount(), at, server);
                case ParsedMessage.NamedBalance named -> BalanceObservation.named(UUID.randomUUID(),
                        UUID.randomUUID(), version, PARSER_VERSION, named.username(), named.amount(), at, server);
                case ParsedMessage.LeaderboardHeader header -> {
                    // A header starts a new capture id, so the rows after it are grouped as one
                    // page. yield null emits nothing for the header itself.
                    leaderboardPage = header.page();
                    leaderboardCapture = UUID.randomUUID();
                    yield null;
                }
                // Rows seen before any header have no capture to join and are dropped.
                case ParsedMessage.LeaderboardRow row -> leaderboardCapture == null ? null
                        : BalanceObservation.leaderboard(UUID.randomUUID(), leaderboardCapture, version,
                        PARSER_VERSION, row.username(), row.amount(), at, row.rank(), leaderboardPage, server);
            };
            if (observation != null) emit(List.of(ObservationJson.balance(observation)));
        } catch (IllegalArgumentException invalid) {
            // Capture is best-effort: an observation that fails its own checks is not sent.
        }
    }

    /** A Land View reply in chat. */
    void landsMessage(String plain, Instant at) {
        if (!active || !LandsObservationProducer.recognizesLandView(plain)) return;
        // Land View chat has no interaction, so this capture carries a null interaction_id.
        JsonObject capture = capture("chat_stream_line", null);
        capture.addProperty("plain", plain);
        accept(capture, at);
    }

    /** A stable Lands menu: the screen title and slots PassiveCollector read. */
    void menu(JsonObject screenAndSlots, String interactionId, Instant at) {
        if (!active) return;
        // The deep copy means adding kind, server and interaction_id leaves the caller's object
        // unchanged.
        JsonObject capture = screenAndSlots.deepCopy();
        capture(capture, "gui_snapshot", interactionId);
        accept(capture, at);
    }

    /** Closing the menu ends any trusted-players roster being paged through. */
    void menuClosed(Instant at) {
        // The flushed observations go through the same serialize and emit path as accepted
        // captures, so they join an open batch.
        if (active) emit(LandsObservationProducer.serialize(lands.flushPartials()));
    }

    /** A Lands command or a long pause: rosters of the earlier interaction are sent as they are. */
    void newInteraction(Instant at) {
        if (active) emit(LandsObservationProducer.serialize(lands.flushPartials()));
    }

    /**
     * A tab-list row's team-prefix title (clear when the row has none); a row whose prefix could
     * not be read (null) is skipped. The badge matters only for ranks RankId names.
     */
    void tab(String username, UUID profileId, TabBadgeDetection badge, DetectedTabTitle titleOrNull,
            UUID captureId, Instant at) {
        // A null title skips the row; a title object for a row with no prefix is still sent.
        if (!active || titleOrNull == null) return;
        // The identity basis is set only when a profile id is present, so the two fields are null
        // together.
        emit(List.of(TitleObservationJson.toJson(new TitleObservation(UUID.randomUUID(), captureId, version,
                PARSER_VERSION, username, profileId, profileId == null ? null : TitleObservation.IdentityBasis.TAB_PROFILE,
                titleOrNull.titleText(), titleOrNull.titleComponent(), at, server))));
    }

    /** Events emitted while work runs reach the sink together, as one list. */
    void batch(Runnable work) {
        // A nested call only runs its work, so events stay in the outermost list and reach the
        // sink once.
        if (batch != null) {
            work.run();
            return;
        }
        batch = new ArrayList<>();
        try {
            work.run();
        } finally {
            // The finally block sends whatever was collected even if work throws. Clearing the
            // field before calling the sink means a sink that calls back in emits directly.
            List<String> events = batch;
            batch = null;
            if (!events.isEmpty()) sink.accept(List.copyOf(events));
        }
    }

    private void emit(List<String> events) {
        if (events.isEmpty()) return;
        if (batch != null) batch.addAll(events);
        else sink.accept(events);
    }

    private JsonObject capture(String kind, String interactionId) {
        return capture(new JsonObject(), kind, interactionId);
    }

    private JsonObject capture(JsonObject capture, String kind, String interactionId) {
        capture.addProperty("kind", kind);
        capture.addProperty("server", server);
        capture.addProperty("interaction_id", interactionId);
        return capture;
    }

    private void accept(JsonObject capture, Instant at) {
        // Fresh entry and capture ids are written both into the wrapper and into the
        // LandsArchiveEntry, the same shape an archived entry has.
        String entryId = UUID.randomUUID().toString();
        String captureId = UUID.randomUUID().toString();
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("archive_entry_id", entryId);
        wrapper.addProperty("capture_id", captureId);
        wrapper.addProperty("captured_at", at.toString());
        wrapper.addProperty("mod_version", version);
        wrapper.add("capture", capture);
        emit(LandsObservationProducer.serialize(
                lands.accept(new LandsArchiveEntry(LIVE, entryId, captureId, at, version, null, wrapper, capture))));
    }
}
