/*
 * Hooks client events into passive capture on approved servers. ensureSession runs on every tick,
 * message and join. It starts a session by activating both uploaders and the PassiveSession when
 * the connection, player, server and config all allow it. It tears the session down through
 * disconnect() when they stop allowing it, or when the connection or account changes. Each tick
 * samples the tab list while the player-list key is held and, every fifth tick, snapshots a
 * container menu that LandsObservationProducer recognizes. Game messages go to the session and the
 * chest-shop collector, and chat goes to landsMessage. Capture is best-effort: runtime exceptions
 * are swallowed. On client stop, the shop collector closes first, then the session, then both
 * uploaders.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.IngestOrigin;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class PassiveCollector {
    private final ObservationUploader uploader;
    private final PassiveSession session;
    private final ObservationUploader shopUploader;
    private final ChestShopCollector shops;
    private final Path noticeMarker;
    private final String version;
    /**
     * connection is the packet listener the session was started on, compared by identity;
     * sessionKey is host|name|profile id; ticks counts ticks of the active session.
     */
    private Object connection; private String sessionKey; private int ticks;
    /**
     * Tab-list capture state: the rows snapshotted for one key press and how far processing has
     * got.
     */
    private int tabTicks; private boolean tabCaptured; private List<PlayerInfo> tabRows = List.of();
    private int tabIndex; private UUID tabCapture; private Instant tabAt;
    /**
     * candidateFingerprint is the last snapshot seen, menuFingerprint the last one sent, and
     * interaction the id attached to sent menus.
     */
    private String menuFingerprint; private String candidateFingerprint; private int stableMenuChecks; private String interaction = UUID.randomUUID().toString();
    /**
     * Starts at the epoch so the first recognized menu always opens a new interaction.
     */
    private boolean menuOpen; private Instant lastMenuAt = Instant.EPOCH;

    private PassiveCollector(ObservationUploader uploader, ObservationUploader shopUploader,
            ChestShopUnmatchedJournal unmatched, String version, Path noticeMarker) {
        this.uploader = uploader; this.version = version; this.noticeMarker = noticeMarker;
        this.shopUploader = shopUploader;
        this.shops = new ChestShopCollector(shopUploader, unmatched, version, Clock.systemUTC());
        this.session = new PassiveSession(version, uploader::offer);
    }

    public static void initialize() {
        FabricLoader loader = FabricLoader.getInstance();
        // Nothing is registered at all when the "kitpah" mod is loaded.
        if (loader.isModLoaded("kitpah")) return;
        try {
            String astrolabeVersion = loader.getModContainer("astrolabe")
                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                    .orElse("1.1.5");
            Path directory = loader.getConfigDir().resolve("astrolabe-observations");
            // Both uploaders share one verifier, so they use the same account identity and tokens.
            AccountVerifier sharedVerifier = SharedAccountIdentity.verifier();
            // The shop spool is a subdirectory of the observation spool directory; each uploader
            // starts its own worker.
            PassiveCollector collector = new PassiveCollector(new ObservationUploader(
                    directory, astrolabeVersion, IngestOrigin.resolve(ObservationUploader.ENDPOINT), true, sharedVerifier),
                    new ObservationUploader(directory.resolve("chest-shops"), astrolabeVersion,
                    IngestOrigin.resolve(ObservationUploader.SHOP_ENDPOINT), true, sharedVerifier),
                    new ChestShopUnmatchedJournal(directory.resolve("chest-shop-unmatched.jsonl"),
                    Clock.systemUTC()), astrolabeVersion,
                    directory.resolve("contribution-notice-v2-shown"));
            ClientTickEvents.END_CLIENT_TICK.register(collector::tick);
            // Overlay (action bar) messages are not parsed. ensureSession runs first so the first
            // message after joining can start the session.
            ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
                Minecraft client = Minecraft.getInstance();
                collector.ensureSession(client);
                if (!overlay && collector.session.active()) try {
                    collector.session.gameMessage(message.getString(), Instant.now());
                    collector.shops.onGameMessage(message);
                } catch (RuntimeException ignored) { }
            });
            // Player chat feeds only landsMessage, not the chest-shop collector.
            ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, timestamp) -> {
                collector.ensureSession(Minecraft.getInstance());
                if (collector.session.active()) try {
                    collector.session.landsMessage(message.getString(), Instant.now());
                } catch (RuntimeException ignored) { }
            });
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
                CollectionConfig.refresh(true);
                collector.ensureSession(client);
            });
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> collector.disconnect());
            // Example: "lands claim" has root "lands" and starts a new interaction. Clearing
            // menuFingerprint lets an unchanged menu reopened by the command be sent again.
            ClientSendMessageEvents.COMMAND.register(command -> {
                String root = command.split(" ", 2)[0].toLowerCase(Locale.ROOT);
                if (Set.of("lands", "land", "l", "nation", "nations", "n").contains(root)) {
                    collector.session.newInteraction(Instant.now());
                    collector.interaction = UUID.randomUUID().toString();
                    collector.menuFingerprint = null;
                }
            });
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                // Shops close before disconnect, and disconnect deactivates the uploaders, which
                // spools their queued batches before close stops the workers.
                collector.shops.close();
                collector.disconnect(); collector.uploader.close(); collector.shopUploader.close();
            });
        } catch (IOException error) {
            // Listeners are registered only after both uploaders and the journal are built, so a
            // failure here leaves collection fully off.
            AstrolabeClient.LOG.warn("Passive collection could not initialize", error);
        }
    }

    private void ensureSession(Minecraft client) {
        ServerData server = client.getCurrentServer();
        String host = server == null ? null : server.ip;
        ClientPacketListener current = client.getConnection();
        boolean kitpahPresent = FabricLoader.getInstance().isModLoaded("kitpah");
        boolean allowedServer = PassiveSession.allowed(host, kitpahPresent);
        if (allowedServer) CollectionConfig.refresh(false);
        // Losing the connection, the player, server approval or config permission ends any running
        // session.
        if (current == null || client.player == null || !allowedServer
                || !CollectionConfig.current().allowsUploads(version)) {
            if (connection != null) disconnect();
            return;
        }
        // Example: host "Play.Example.net", user "Steve" and a profile id give
        // "play.example.net|Steve|<id>"; host case is ignored, name case is not.
        String key = host.toLowerCase(Locale.ROOT) + "|" + client.getUser().getName()
                + "|" + client.getUser().getProfileId();
        // The same connection with the same account keeps the session; any change restarts it
        // through disconnect.
        if (current == connection && key.equals(sessionKey)) return;
        if (connection != null) disconnect();
        connection = current; sessionKey = key;
        // The verifier supplies serverId, and the joiner performs the client side of the
        // session-service join with the current user's access token.
        AccountVerifier.SessionJoiner joiner = serverId -> {
            var user = client.getUser();
            client.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId);
        };
        uploader.activate(client.getUser().getName(), joiner);
        shopUploader.activate(client.getUser().getName(), joiner);
        session.start(client.getUser().getName(), client.getUser().getProfileId(), host, Instant.now());
        // The marker path lets ContributionNotice decide whether the notice was already shown.
        ContributionNotice.showOnce(client, noticeMarker);
    }

    private void tick(Minecraft client) {
        ensureSession(client);
        if (!session.active()) return;
        ticks++;
        try {
            tab(client);
            shops.tick(client);
            // Menus are checked every 5 ticks, while the tab list is checked every tick.
            if (ticks % 5 == 0) menu(client);
        } catch (RuntimeException ignored) {
        }
    }

    private void tab(Minecraft client) {
        if (!client.options.keyPlayerList.isDown()) {
            // Releasing the key resets everything, so the next press takes a fresh snapshot.
            tabTicks = 0; tabCaptured = false; tabRows = List.of(); tabIndex = 0; return;
        }
        // The snapshot is taken once per press, on the second consecutive held tick, and is capped
        // at 1000 rows.
        if (++tabTicks >= 2 && !tabCaptured) {
            tabCaptured = true; tabCapture = UUID.randomUUID(); tabAt = Instant.now();
            tabRows = client.getConnection().getListedOnlinePlayers().stream().limit(1000).toList();
            tabIndex = 0;
        }
        // Up to 100 rows are handled per tick. Example: 250 rows are done on three ticks as 0–99,
        // 100–199 and 200–249.
        int end = Math.min(tabRows.size(), tabIndex + 100);
        session.batch(() -> {
            while (tabIndex < end) {
                PlayerInfo info = tabRows.get(tabIndex);
                try {
                    String username = info.getProfile().name();
                    TabBadgeDetection badge = TabRankParser.parseDisplay(username,
                            client.gui.hud.getTabList().getNameForDisplay(info));
                    Component prefix = info.getTeam() == null ? null : info.getTeam().getPlayerPrefix();
                    session.tab(username, info.getProfile().id(), badge,
                            TabTitleParser.parse(prefix).orElse(null), tabCapture, tabAt);
                } catch (IllegalArgumentException ignored) {
                    // A rejected row is skipped; the remaining rows are still processed.
                }
                tabIndex++;
            }
        });
        // After the last row the list is emptied; tabCaptured stays true, so later held ticks do
        // nothing.
        if (tabIndex == tabRows.size()) { tabRows = List.of(); }
    }

    /**
     * A menu is sent only after three identical snapshots. The first sets the candidate, the
     * second makes one stable check, and the third reaches two and sends, unless it equals the
     * menu last sent.
     */
    private void menu(Minecraft client) {
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            if (menuOpen) { session.menuClosed(Instant.now()); menuOpen = false; }
            menuFingerprint = null; candidateFingerprint = null; stableMenuChecks = 0; return;
        }
        JsonObject observation = snapshot(client, screen);
        // An oversized snapshot returns null and leaves the menu state unchanged.
        if (observation == null) return;
        if (!LandsObservationProducer.recognizesGui(observation)) {
            if (menuOpen) { session.menuClosed(Instant.now()); menuOpen = false; }
            menuFingerprint = null; candidateFingerprint = null; stableMenuChecks = 0; return;
        }
        Instant now = Instant.now();
        // A recognized menu more than 30 s after the previous one starts a new interaction id.
        if (now.isAfter(lastMenuAt.plusSeconds(30))) {
            session.newInteraction(now);
            interaction = UUID.randomUUID().toString();
        }
        lastMenuAt = now; menuOpen = true;
        String fingerprint = observation.toString();
        if (!fingerprint.equals(candidateFingerprint)) {
            candidateFingerprint = fingerprint; stableMenuChecks = 0; return;
        }
        if (++stableMenuChecks >= 2 && !fingerprint.equals(menuFingerprint)) {
            menuFingerprint = fingerprint;
            session.menu(observation, interaction, Instant.now());
        }
    }

    /**
     * Player-inventory slots are skipped. slot_index counts the remaining slots, empty ones
     * included. More than 216 such slots, or items whose serialized length sums past 65536 chars,
     * make the snapshot null.
     */
    private static JsonObject snapshot(Minecraft client, AbstractContainerScreen<?> screen) {
        JsonObject root = new JsonObject();
        JsonObject title = new JsonObject(); title.addProperty("title_plain", bounded(screen.getTitle().getString(), 512));
        root.add("screen", title);
        JsonArray slots = new JsonArray(); int seen = 0; int charsLeft = 64 * 1024;
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container == client.player.getInventory()) continue;
            if (++seen > 216) return null;
            if (!slot.hasItem()) continue;
            ItemStack stack = slot.getItem();
            JsonObject item = new JsonObject();
            item.addProperty("slot_index", seen - 1);
            item.addProperty("name_plain", bounded(stack.getHoverName().getString(), 512));
            item.addProperty("item_id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            JsonArray lore = new JsonArray();
            ItemLore itemLore = stack.get(DataComponents.LORE);
            // Up to 64 lore lines are kept, each cut to 1024 chars.
            if (itemLore != null) itemLore.lines().stream().limit(64).forEach(line -> lore.add(bounded(line.getString(), 1024)));
            item.add("lore_plain", lore);
            slots.add(item); charsLeft -= item.toString().length(); if (charsLeft < 0) return null;
        }
        root.add("slots", slots); return root;
    }

    /**
     * Cuts to max UTF-16 chars; shorter strings are returned unchanged.
     */
    private static String bounded(String value, int max) { return value.length() > max ? value.substring(0, max) : value; }

    /**
     * Resets all per-session state: the shop uploader and then the main uploader spool their
     * queues, and a fresh interaction id is drawn.
     */
    private void disconnect() {
        shops.disconnect(); shopUploader.deactivate();
        uploader.deactivate(); session.reset(); connection = null;
        sessionKey = null; ticks = 0; tabTicks = 0; tabCaptured = false; tabRows = List.of();
        tabIndex = 0; menuFingerprint = null; candidateFingerprint = null; stableMenuChecks = 0; menuOpen = false;
        interaction = UUID.randomUUID().toString(); lastMenuAt = Instant.EPOCH;
    }

}
