/*
 * Client-side collector that turns chest-shop signs, block clicks and shop chat replies into JSON
 * observations handed to the uploader. Sign load events feed a rotating scan queue, and tick
 * parses a few signs per frame, emitting sign_scan, missing or heartbeat events. Known shop signs
 * that unload are queued so tick can confirm their removal. Chat lines after a click are gathered
 * into one pending interaction, matched to a nearby sign or journaled as unmatched, while trade
 * and no-space lines are paired with earlier sign clicks through the capacity capture. All state
 * sits in plain unsynchronized fields shared by the event callbacks and tick, and every event goes
 * through emit's dedup.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Must be closed so a reply still being gathered is finished before the unmatched journal is
 * closed.
 */
final class ChestShopCollector implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Astrolabe/ChestShops");
    /**
     * Five seconds, in nanoseconds: how long after a click a chat reply or container click still
     * counts, and the window the capacity capture keeps trade clicks open.
     */
    private static final long INTERACTION_WINDOW_NANOS =
            Duration.ofSeconds(5).toNanos();
    /**
     * A pending reply is finished on tick once 500 ms have passed since its last accepted line.
     */
    private static final long INTERACTION_QUIET_NANOS =
            Duration.ofMillis(500).toNanos();
    /**
     * Unchanged sign state is re-emitted only after this heartbeat, and scan records older than it
     * are pruned.
     */
    private static final Duration HEARTBEAT = Duration.ofMinutes(5);
    private static final long HEARTBEAT_MILLIS = HEARTBEAT.toMillis();
    /**
     * Dedup tracker entries and old scan records are pruned at most once a minute, checked only on
     * maintenance ticks.
     */
    private static final long PRUNE_EVERY_MILLIS = Duration.ofMinutes(1).toMillis();
    /**
     * At most this many queued signs are looked at per tick, and only those already due count
     * toward the frame budget.
     */
    private static final int SIGN_SCAN_BUDGET_PER_TICK = 16;
    /**
     * Upper bound on removal checks per tick, shared with the sign scans through the frame budget.
     */
    private static final int MISSING_CHECK_BUDGET_PER_TICK = 16;
    /**
     * 750 microseconds of main-thread work per tick, measured from frameBudget.start() in tick.
     */
    private static final long MAIN_THREAD_BUDGET_NANOS = 750_000;
    /**
     * After a scan a sign is not parsed again for one second, even if it comes round in the
     * rotation sooner.
     */
    private static final long SIGN_RESCAN_NANOS = Duration.ofSeconds(1).toNanos();
    /**
     * Trades whose item text holds '#' wait up to two seconds for an inventory change before being
     * emitted without an item profile.
     */
    private static final long TRADE_PROFILE_WAIT_NANOS = Duration.ofSeconds(2).toNanos();
    /**
     * serializeNulls makes JsonNull members appear in the uploaded JSON and in the strings
     * compared for dedup, so a null field still counts as state.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final ObservationUploader uploader;
    private final ChestShopUnmatchedJournal unmatchedJournal;
    private final String modVersion;
    private final Clock clock;
    /**
     * Decides per location key and state group whether a semantic event is new or due for its
     * heartbeat, and records when each was last sent.
     */
    private final ChestShopEmissionTracker emissions =
            new ChestShopEmissionTracker(HEARTBEAT);
    /**
     * Sign entities by dimension and packed block position, added on load and removed on unload;
     * both sides of a sign share one entry.
     */
    private final Map<SignRefKey, SignBlockEntity> loadedSigns = new HashMap<>();
    /**
     * Keys rotated by tick; unload and failed lookups remove them so the queue does not keep dead
     * signs.
     */
    private final BoundedWorkQueue<SignRefKey> signsToScan = new BoundedWorkQueue<>();
    /**
     * Earliest nanoTime each sign may be scanned again; 0 means due on the next tick.
     */
    private final Map<SignRefKey, Long> nextSignScanNanos = new HashMap<>();
    /**
     * Claim parsed from the sidebar, keyed by dimension and chunk where the player stood when it
     * was read.
     */
    private final Map<String, ClaimContext> claimsByChunk = new HashMap<>();
    /**
     * Location keys that have parsed as a shop at least once; only these can later produce missing
     * events.
     */
    private final Set<String> knownShopLocations = new HashSet<>();
    /**
     * Known shop sides whose sign unloaded, waiting for tick to see whether the block is gone or
     * only its chunk unloaded.
     */
    private final Map<String, PendingMissing> pendingMissing = new HashMap<>();
    /**
     * Location key to the time a matched reply for that shop was last finished; cleared on
     * disconnect.
     */
    private final Map<String, Instant> localDetailChecks = new HashMap<>();
    /**
     * Location keys to recheck for removal; requeued while their chunk is not loaded.
     */
    private final BoundedWorkQueue<String> missingToCheck = new BoundedWorkQueue<>();
    /**
     * Last parse of each sign side, reused while the text object, block state and waxed flag are
     * unchanged.
     */
    private final Map<SideKey, CachedSide> sideCache = new HashMap<>();
    /**
     * Last emitted sign state per location, letting scanSide return before building a semantic
     * event when nothing changed.
     */
    private final Map<String, LastScan> lastScans = new HashMap<>();
    /**
     * Starts at 0, so the first maintenance tick after start-up always prunes.
     */
    private long lastPruneMillis;
    /**
     * Counts only ticks with a level, player and connection; every 20th is a maintenance tick.
     */
    private long ticks;
    /**
     * Last chest or barrel clicked; with its level and time it lets a reply be matched to signs on
     * that container.
     */
    private BlockPos lastContainerPos;
    private ClientLevel lastContainerLevel;
    private long lastContainerClickNanos;
    /**
     * Reply currently being gathered from chat, or null; finished by a new header, a rejected
     * line, the quiet period, disconnect or close.
     */
    private PendingInteraction pendingInteraction;
    /**
     * Successful trades held back until an item profile is matched or their deadline passes.
     */
    private final ArrayList<PendingTrade> pendingTrades = new ArrayList<>();
    /**
     * Holds recent buy and sell clicks so later trade or no-space chat lines can be tied to them;
     * targets are compared through their location and sign snapshot.
     */
    private final ChestShopCapacityCapture<ClickTarget> capacityCapture = new ChestShopCapacityCapture<>(
            INTERACTION_WINDOW_NANOS,
            target -> List.of(target.location(), target.snapshot()));
    /**
     * Level the pending capacity clicks belong to; a change of level drops them.
     */
    private ClientLevel capacityWorld;
    /**
     * Limits per-tick scan and removal work to the nanosecond budget, read from System.nanoTime.
     */
    private final FrameWorkBudget frameBudget = new FrameWorkBudget(MAIN_THREAD_BUDGET_NANOS, System::nanoTime);

    /**
     * Registers the event listeners right away, so each instance built adds its own listeners for
     * the life of the game.
     */
    ChestShopCollector(
            ObservationUploader uploader,
            ChestShopUnmatchedJournal unmatchedJournal,
            String modVersion,
            Clock clock
    ) {
        this.uploader = uploader;
        this.unmatchedJournal = unmatchedJournal;
        this.modVersion = modVersion;
        this.clock = clock;
        registerEvents();
    }

    /**
     * Sign load and unload keep the sign maps and removal queue in step; attack and use callbacks
     * record clicks on signs and containers.
     */
    private void registerEvents() {
        ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, level) -> {
            // Signs that load while no allowed server context exists are never registered or
            // scanned.
            if (serverContext(Minecraft.getInstance()) == null) {
                return;
            }
            if (blockEntity instanceof SignBlockEntity sign) {
                String dimension = dimension(level);
                SignRefKey signKey = new SignRefKey(dimension, sign.getBlockPos().asLong());
                loadedSigns.put(signKey, sign);
                signsToScan.offer(signKey);
                // A zero due time makes the sign eligible on the very next rotation.
                nextSignScanNanos.put(signKey, 0L);
                // A reloaded sign cancels any pending removal; locationPrefix plus the side yields
                // the same text as Location.key, so the keys match.
                forgetPossibleRemoval(locationPrefix(dimension, sign.getBlockPos()) + "front");
                forgetPossibleRemoval(locationPrefix(dimension, sign.getBlockPos()) + "back");
            }
        });
        // Unload runs without a server check, so sign bookkeeping is dropped even after leaving a
        // server; rememberPossibleRemoval does its own check.
        ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((blockEntity, level) -> {
            if (!(blockEntity instanceof SignBlockEntity sign)) {
                return;
            }
            String dimension = dimension(level);
            SignRefKey signKey = new SignRefKey(dimension, sign.getBlockPos().asLong());
            loadedSigns.remove(signKey);
            signsToScan.remove(signKey);
            nextSignScanNanos.remove(signKey);
            // Both cached sides go, so a sign that reloads at this position is parsed afresh.
            sideCache.remove(new SideKey(dimension, sign.getBlockPos().asLong(), true));
            sideCache.remove(new SideKey(dimension, sign.getBlockPos().asLong(), false));
            // An unload may be a broken sign or an unloaded chunk; checkMissing tells them apart
            // later.
            rememberPossibleRemoval(level, sign.getBlockPos(), dimension, "front");
            rememberPossibleRemoval(level, sign.getBlockPos(), dimension, "back");
        });
        // Attacks are recorded as sell clicks (sell = true) and uses as buy clicks; PASS leaves
        // the game's own handling of the click unchanged.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            captureTradeClick(pos, true);
            captureContainer(pos);
            return InteractionResult.PASS;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            captureTradeClick(hit.getBlockPos(), false);
            captureContainer(hit.getBlockPos());
            return InteractionResult.PASS;
        });
    }

    /**
     * Trades and the pending reply are settled before the level and server checks, so both still
     * finish while leaving a world.
     */
    void tick(Minecraft minecraft) {
        resetCapacityWorld(minecraft.level);
        // One timestamp is shared by the trade deadlines, the quiet-period test and every sign's
        // due time in this tick.
        long nowNanos = System.nanoTime();
        finishPendingTrades(minecraft, nowNanos);
        if (pendingInteraction != null
                && nowNanos - pendingInteraction.lastMessageNanos() >= INTERACTION_QUIET_NANOS) {
            finishInteraction();
        }
        if (minecraft.level == null || minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        // ticks is only incremented here, after the level, player and connection checks, so the
        // 20-tick cadence follows in-game ticks.
        boolean maintenanceTick = ++ticks % 20 == 0;
        ServerContext server = serverContext(minecraft);
        if (server == null) {
            return;
        }
        if (maintenanceTick) {
            // Reading the sidebar every 20 ticks records the claim for the chunk the player is in
            // at that moment.
            rememberClaim(minecraft);
        }
        frameBudget.start();
        int processed = 0;
        // rotate hands out up to 16 keys; signs not yet due are skipped without using the frame
        // budget.
        for (SignRefKey key : signsToScan.rotate(SIGN_SCAN_BUDGET_PER_TICK)) {
            if (nowNanos < nextSignScanNanos.getOrDefault(key, 0L)) {
                continue;
            }
            // Once the budget started above refuses the count done so far, the remaining keys wait
            // for a later rotation.
            if (!frameBudget.allows(processed)) {
                break;
            }
            processed++;
            SignBlockEntity sign = loadedSigns.get(key);
            if (sign == null) {
                signsToScan.remove(key);
                nextSignScanNanos.remove(key);
                continue;
            }
            // A sign entity from another level is dropped from the queue rather than scanned
            // against the current dimension.
            if (sign.getLevel() != minecraft.level) {
                signsToScan.remove(key);
                nextSignScanNanos.remove(key);
                continue;
            }
            scanSign(minecraft, server, sign);
            // Rescheduling one second ahead means a sign met again in the same or the next few
            // rotations is skipped.
            nextSignScanNanos.put(key, nowNanos + SIGN_RESCAN_NANOS);
        }
        // Removal checks get whatever budget the sign scans left, since processed is passed as the
        // count already done.
        checkMissing(minecraft, server, processed);
        if (!maintenanceTick) {
            return;
        }
        long nowMillis = clock.millis();
        if (nowMillis - lastPruneMillis >= PRUNE_EVERY_MILLIS) {
            lastPruneMillis = nowMillis;
            emissions.prune(nowMillis);
            // Scan records past the heartbeat are dropped; such a sign would be re-emitted on its
            // next scan anyway.
            lastScans.values().removeIf(scan -> nowMillis - scan.emittedMillis() >= HEARTBEAT_MILLIS);
        }
    }

    /**
     * Trade lines are checked first, then no-space lines, then a reply header; any other line can
     * only continue the pending reply.
     */
    void onGameMessage(Component message) {
        long now = System.nanoTime();
        if (message.getString().startsWith("[Shop] You sold ")
                || message.getString().startsWith("[Shop] You bought ")) {
            // Trade confirmations are not added to a pending reply; they go straight to the
            // capacity capture.
            captureSuccessfulTrade(message, now);
            return;
        }
        if (ChestShopCapacityCapture.isNoSpaceMessage(message.getString())) {
            captureCapacityRejection(message, now);
            return;
        }
        Optional<ChestShopChatParser.Header> header = ChestShopChatParser.parseHeader(message.getString());
        if (header.isPresent()) {
            // A new header closes the previous reply first, so two replies are never merged.
            finishInteraction();
            if (serverContext(Minecraft.getInstance()) == null) {
                return;
            }
            // A null target means no shop sign near the clicked container or the player matched
            // the header; the reply is then kept with unmatched context.
            ClickTarget target = resolveTarget(header.orElseThrow(), now);
            ArrayList<JsonObject> components = new ArrayList<>();
            components.add(ComponentSnapshotJson.capture(message));
            pendingInteraction = new PendingInteraction(
                    target,
                    header.orElseThrow(),
                    new ArrayList<>(),
                    components,
                    target == null ? unmatchedContext(now) : null,
                    target == null ? now : target.clickedNanos(),
                    now);
            return;
        }
        // Lines are ignored when no reply is open, more than five seconds have passed since the
        // click, or 31 lines are already held.
        if (pendingInteraction == null
                || now - pendingInteraction.clickedNanos() > INTERACTION_WINDOW_NANOS
                || pendingInteraction.messages().size() >= 31) {
            return;
        }
        // A line the reply does not accept ends it, so later lines are not merged into it.
        if (!ChestShopChatParser.acceptsFollowing(pendingInteraction.messages(), message.getString())) {
            finishInteraction();
            return;
        }
        pendingInteraction.messages().add(message.getString());
        pendingInteraction.components().add(ComponentSnapshotJson.capture(message));
        // The lists are shared by reference, so the copy keeps the added line and only the
        // last-message time changes.
        pendingInteraction = pendingInteraction.withLastMessageNanos(now);
    }

    /**
     * The pending reply is finished before the maps are cleared; the unmatched journal stays open
     * for reuse.
     */
    void disconnect() {
        finishInteraction();
        loadedSigns.clear();
        signsToScan.clear();
        nextSignScanNanos.clear();
        claimsByChunk.clear();
        knownShopLocations.clear();
        pendingMissing.clear();
        localDetailChecks.clear();
        missingToCheck.clear();
        sideCache.clear();
        lastScans.clear();
        emissions.clear();
        lastContainerPos = null;
        lastContainerLevel = null;
        lastContainerClickNanos = 0L;
        capacityCapture.clear();
        pendingTrades.clear();
        capacityWorld = null;
        ticks = 0L;
    }

    /**
     * Uses the client's current dimension; tick has already confirmed the sign belongs to the
     * current level. The claim is looked up once and used for both sides.
     */
    private void scanSign(Minecraft minecraft, ServerContext server, SignBlockEntity sign) {
        String dimension = dimension(minecraft.level);
        ClaimContext claim = claimAt(dimension, sign.getBlockPos());
        scanSide(minecraft, server, sign, dimension, claim, true);
        scanSide(minecraft, server, sign, dimension, claim, false);
    }

    /**
     * Builds the side's location, skips sides that never were shops, and returns early when the
     * snapshot and claim match the last emission within the heartbeat.
     */
    private void scanSide(Minecraft minecraft, ServerContext server, SignBlockEntity sign, String dimension,
            ClaimContext claim, boolean front) {
        String side = front ? "front" : "back";
        Location location = new Location(server.address(), dimension, sign.getBlockPos().immutable(), side);
        SignSnapshot snapshot = snapshot(dimension, sign, front);
        String key = location.key();
        // A side that is not a shop now and never was one produces nothing; a known shop that
        // stopped parsing is reported as missing.
        if (snapshot == null && !knownShopLocations.contains(key)) {
            return;
        }
        long nowMillis = clock.millis();
        LastScan last = lastScans.get(key);
        // Example: a sign emitted at 1,000 ms and rescanned unchanged at 2,000 ms is skipped here,
        // because 1,000 ms is below the 300,000 ms heartbeat.
        if (last != null && Objects.equals(last.snapshot(), snapshot)
                && Objects.equals(last.claim(), claim)
                && nowMillis - last.emittedMillis() < HEARTBEAT_MILLIS) {
            return;
        }
        if (snapshot == null) {
            emit(minecraft, location, "missing", null, null, claim);
        } else {
            // Parsing again as a shop makes the location known and cancels any pending removal
            // check for it.
            knownShopLocations.add(key);
            pendingMissing.remove(key);
            emit(minecraft, location, "sign_scan", snapshot, null, claim);
        }
        // sign_scan and missing share the "sign" state group, so this reads the time of whichever
        // was last sent; a negative value means none is recorded and no scan record is stored.
        long emittedAt = emissions.emittedAt(key + "|" + stateGroup("sign_scan"));
        if (emittedAt >= 0) {
            lastScans.put(key, new LastScan(snapshot, claim, emittedAt));
        }
    }

    /**
     * Text objects and block states are compared by identity, so a replaced text or changed state
     * forces a reparse; null results for non-shop sides are cached too.
     */
    private SignSnapshot snapshot(String dimension, SignBlockEntity sign, boolean front) {
        SideKey key = new SideKey(dimension, sign.getBlockPos().asLong(), front);
        SignText text = front ? sign.getText(SignTextSlot.FRONT) : sign.getText(SignTextSlot.BACK);
        BlockState state = sign.getBlockState();
        boolean waxed = sign.isWaxed();
        CachedSide cached = sideCache.get(key);
        if (cached != null && cached.text() == text && cached.state() == state && cached.waxed() == waxed) {
            return cached.snapshot();
        }
        SignSnapshot snapshot = parseSnapshot(sign, front);
        sideCache.put(key, new CachedSide(text, state, waxed, snapshot));
        return snapshot;
    }

    /**
     * Reads all four lines in their unfiltered form, keeps plain and component copies, and returns
     * null when the shop parser rejects them.
     */
    static SignSnapshot parseSnapshot(SignBlockEntity sign, boolean front) {
        SignText text = front ? sign.getText(SignTextSlot.FRONT) : sign.getText(SignTextSlot.BACK);
        List<String> lines = new ArrayList<>(4);
        JsonArray components = new JsonArray();
        for (int line = 0; line < 4; line++) {
            Component message = text.getMessages(false).get(line);
            lines.add(message.getString());
            components.add(ComponentSnapshotJson.capture(message));
        }
        Optional<ChestShopSignParser.ParsedSign> parsed = ChestShopSignParser.parse(lines);
        if (parsed.isEmpty()) {
            return null;
        }
        ChestShopSignParser.ParsedSign shop = parsed.orElseThrow();
        JsonObject signJson = new JsonObject();
        var blockId = BuiltInRegistries.BLOCK.getKey(sign.getBlockState().getBlock());
        // A block with no registry key is recorded as minecraft:air.
        signJson.addProperty("block_id", blockId == null ? "minecraft:air" : blockId.toString());
        signJson.addProperty("block_state", sign.getBlockState().toString());
        signJson.addProperty("waxed", sign.isWaxed());
        signJson.addProperty("color", text.getColor().getName());
        signJson.addProperty("glowing", text.hasGlowingText());
        JsonArray plain = new JsonArray();
        lines.forEach(plain::add);
        signJson.add("lines_plain", plain);
        signJson.add("lines_component", components);
        JsonObject shopJson = new JsonObject();
        shopJson.addProperty("owner_text", shop.owner());
        shopJson.addProperty("quantity", shop.quantity());
        shopJson.addProperty("item_text", shop.item());
        shopJson.addProperty("raw_price_line", shop.rawPriceLine());
        // Prices the sign lacks are written as JSON null, which captureTradeClick relies on to
        // tell which directions the sign offers.
        addPrice(shopJson, "buy_price", shop.buyPrice());
        addPrice(shopJson, "sell_price", shop.sellPrice());
        return new SignSnapshot(signJson, shopJson);
    }

    /**
     * Clicks held by the capacity capture belong to one level; any change, including to null,
     * discards them.
     */
    private void resetCapacityWorld(ClientLevel level) {
        if (capacityWorld != level) {
            capacityCapture.clear();
            capacityWorld = level;
        }
    }

    /**
     * Records a click on a shop sign that offers the clicked direction; every other click clears
     * pending capacity clicks, so a stale click cannot pair with a later chat line.
     */
    private void captureTradeClick(BlockPos pos, boolean sell) {
        Minecraft minecraft = Minecraft.getInstance();
        resetCapacityWorld(minecraft.level);
        ServerContext server = serverContext(minecraft);
        if (server == null || minecraft.level == null || minecraft.player == null
                || !(minecraft.level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            capacityCapture.clear();
            return;
        }
        String dimension = dimension(minecraft.level);
        // The side is the one the player faces, so a shop on the back of a sign is handled like
        // one on the front.
        boolean front = sign.getSlotPlayerIsFacing(minecraft.player) == SignTextSlot.FRONT;
        SignSnapshot snapshot = snapshot(dimension, sign, front);
        // A null price for the clicked direction means the sign does not trade that way, so the
        // click is not tracked.
        if (snapshot == null || snapshot.shop().get(sell ? "sell_price" : "buy_price").isJsonNull()) {
            capacityCapture.clear();
            return;
        }
        long now = System.nanoTime();
        // Inventory at click time is kept so a later trade can be profiled by comparing it with
        // the inventory after the trade.
        ChestShopItemProfileCapture.Snapshot inventory = inventorySnapshot(minecraft);
        ClickTarget target = new ClickTarget(
                new Location(server.address(), dimension, pos.immutable(), front ? "front" : "back"),
                snapshot,
                claimAt(dimension, pos),
                now,
                inventory);
        // Passes the sign's quantity and whether sneak is held along with the click.
        capacityCapture.click(
                target,
                sell,
                minecraft.level,
                dimension,
                now,
                snapshot.shop().get("quantity").getAsInt(),
                minecraft.player.isShiftKeyDown());
    }

    /**
     * Pairs a no-space chat line with a pending click and emits a capacity event with whatever
     * bounds the container and item give.
     */
    private void captureCapacityRejection(Component message, long now) {
        Minecraft minecraft = Minecraft.getInstance();
        resetCapacityWorld(minecraft.level);
        ServerContext server = serverContext(minecraft);
        if (server == null || minecraft.level == null || minecraft.player == null) {
            capacityCapture.clear();
            return;
        }
        capacityCapture.reject(message.getString(), minecraft.level, dimension(minecraft.level), now).ifPresent(rejection -> {
            ClickTarget target = rejection.target();
            // The event is dropped if the sign changed, is gone, or the player switched server or
            // dimension since the click.
            if (!currentTarget(minecraft, server, target)) {
                return;
            }
            JsonObject interaction = new JsonObject();
            if (rejection.spaceUpperBound() != null) {
                interaction.addProperty("space_upper_bound", rejection.spaceUpperBound());
            }
            interaction.addProperty("space_evidence", "sale_rejected_no_space");
            BlockState signState = minecraft.level.getBlockState(target.location().pos());
            // A wall sign's container is the block behind it, opposite its facing; any other sign
            // uses the block below. Example: a wall sign at (0,64,0) facing north checks (0,64,1).
            BlockPos containerPos = signState.hasProperty(WallSignBlock.FACING)
                    ? target.location().pos().relative(signState.getValue(WallSignBlock.FACING).getOpposite())
                    : target.location().pos().below();
            BlockState container = minecraft.level.getBlockState(containerPos);
            // Any chest type other than SINGLE counts as half of a double chest.
            boolean doubleChest = container.hasProperty(ChestBlock.TYPE)
                    && container.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
            int slots = ChestShopContainerCapacity.slots(
                    server.address(), BuiltInRegistries.BLOCK.getKey(container.getBlock()).toString(), doubleChest);
            // Only a positive slot count is recorded.
            if (slots > 0) {
                interaction.addProperty("container_slots", slots);
            }
            String itemText = target.snapshot().shop().get("item_text").getAsString();
            // Item texts containing '#' are not resolved here, so no stack limit is added for
            // them.
            if (!itemText.contains("#")) {
                ShopItemResolver.resolve(itemText).ifPresent(id -> interaction.addProperty(
                        "item_stack_limit", ShopItemResolver.stackFor(id).getMaxStackSize()));
            }
            interaction.add("raw_messages", strings(List.of(message.getString())));
            JsonArray components = new JsonArray();
            components.add(ComponentSnapshotJson.capture(message));
            interaction.add("raw_components", components);
            emit(minecraft, target.location(), "capacity", target.snapshot(), interaction, target.claim());
        });
    }

    /**
     * True only if the server and dimension still match and the sign at the target position gives
     * a snapshot deep-equal to the one taken at the click.
     */
    private boolean currentTarget(Minecraft minecraft, ServerContext server, ClickTarget target) {
        if (!server.address().equals(target.location().server())
                || !dimension(minecraft.level).equals(target.location().dimension())
                || !(minecraft.level.getBlockEntity(target.location().pos()) instanceof SignBlockEntity sign)) {
            return false;
        }
        return target.snapshot().equals(snapshot(
                target.location().dimension(), sign, target.location().side().equals("front")));
    }

    /**
     * Pairs a trade confirmation with a pending click by owner and item text, then emits a
     * capacity event or defers it for an item profile.
     */
    private void captureSuccessfulTrade(Component message, long now) {
        Minecraft minecraft = Minecraft.getInstance();
        resetCapacityWorld(minecraft.level);
        ServerContext server = serverContext(minecraft);
        if (server == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        capacityCapture.success(
                        message.getString(),
                        minecraft.level,
                        dimension(minecraft.level),
                        now,
                        target -> target.snapshot().shop().get("owner_text").getAsString(),
                        target -> target.snapshot().shop().get("item_text").getAsString())
                .ifPresent(trade -> {
                    ClickTarget target = trade.target();
                    if (!currentTarget(minecraft, server, target)) {
                        return;
                    }
                    JsonObject interaction =
                            trade.receipt().interaction(message.getString());
                    JsonArray components = new JsonArray();
                    components.add(ComponentSnapshotJson.capture(message));
                    interaction.add("raw_components", components);
                    // Trades on '#' item texts wait in pendingTrades so the inventory has time to
                    // change before profiling.
                    if (target.snapshot().shop().get("item_text").getAsString().contains("#")) {
                        pendingTrades.add(new PendingTrade(
                                target, interaction, now + TRADE_PROFILE_WAIT_NANOS));
                    } else {
                        emit(minecraft, target.location(), "capacity", target.snapshot(), interaction, target.claim());
                    }
                });
    }

    /**
     * Each tick, tries to profile every held trade from the inventory difference since its click;
     * a trade without a profile stays until its deadline, then goes out without one.
     */
    private void finishPendingTrades(Minecraft minecraft, long nowNanos) {
        if (pendingTrades.isEmpty()) {
            return;
        }
        // Outside an allowed game session all held trades are discarded without being emitted.
        if (minecraft.level == null || minecraft.player == null || serverContext(minecraft) == null) {
            pendingTrades.clear();
            return;
        }
        ChestShopItemProfileCapture.Snapshot current = inventorySnapshot(minecraft);
        Iterator<PendingTrade> iterator = pendingTrades.iterator();
        while (iterator.hasNext()) {
            PendingTrade pending = iterator.next();
            ClickTarget target = pending.target();
            String itemText = target.snapshot().shop().get("item_text").getAsString();
            // Direction and quantity come from the receipt; an item text that does not resolve to
            // an id leaves the profile empty, so that trade waits out its deadline.
            Optional<JsonObject> profile = ShopItemResolver.resolve(itemText).flatMap(id ->
                    ChestShopItemProfileCapture.match(
                            target.inventory(),
                            current,
                            pending.interaction().get("trade_direction").getAsString(),
                            pending.interaction().get("trade_quantity").getAsInt(),
                            id));
            // Example: a trade at t has deadline t+2 s; unmatched at t+0.5 s it stays, and still
            // unmatched at t+2.1 s it is emitted without item_profile.
            if (profile.isEmpty() && nowNanos < pending.deadlineNanos()) {
                continue;
            }
            profile.ifPresent(value -> pending.interaction().add("item_profile", value));
            emit(minecraft, target.location(), "capacity", target.snapshot(), pending.interaction(), target.claim());
            iterator.remove();
        }
    }

    /**
     * Only the player's non-equipment slots are snapshotted.
     */
    private static ChestShopItemProfileCapture.Snapshot inventorySnapshot(Minecraft minecraft) {
        return ChestShopItemProfileCapture.snapshot(minecraft.player.getInventory().getNonEquipmentItems());
    }

    /**
     * Left and right clicks both record a chest or barrel click, which resolveTarget uses to focus
     * on signs attached to that container.
     */
    private void captureContainer(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerContext server = serverContext(minecraft);
        if (server == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (!(blockEntity instanceof ChestBlockEntity) && !(blockEntity instanceof BarrelBlockEntity)) {
            return;
        }
        lastContainerPos = pos.immutable();
        lastContainerLevel = minecraft.level;
        lastContainerClickNanos = System.nanoTime();
    }

    /**
     * After a recent container click, searches shops attached to it within squared distance 9;
     * otherwise, shops within squared distance 144 of the player, i.e. 12 blocks.
     */
    private ClickTarget resolveTarget(ChestShopChatParser.Header header, long nowNanos) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerContext server = serverContext(minecraft);
        if (server == null || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        BlockPos origin = recentContainerOrigin(minecraft, nowNanos);
        if (origin != null) {
            BlockState state = minecraft.level.getBlockState(origin);
            // For a double chest the connected half is passed so signs on it can be matched as the
            // other candidates.
            BlockPos otherHalf = state.getBlock() instanceof ChestBlock
                            && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                    ? ChestBlock.getConnectedBlockPos(origin, state)
                    : null;
            return matchingTarget(minecraft, server, header, origin, 9, nowNanos, true, otherHalf);
        }
        return matchingTarget(minecraft, server, header, minecraft.player.blockPosition(), 144, nowNanos, false, null);
    }

    /**
     * Returns the last container only when it was clicked in the current level within the
     * five-second window.
     */
    private BlockPos recentContainerOrigin(Minecraft minecraft, long nowNanos) {
        if (minecraft.level == null) {
            return null;
        }
        if (lastContainerPos != null
                && lastContainerLevel == minecraft.level
                && nowNanos - lastContainerClickNanos <= INTERACTION_WINDOW_NANOS) {
            return lastContainerPos;
        }
        return null;
    }

    /**
     * Builds candidates from both sides of nearby shop signs and picks one through the target
     * matcher.
     */
    private ClickTarget matchingTarget(
            Minecraft minecraft,
            ServerContext server,
            ChestShopChatParser.Header header,
            BlockPos origin,
            long maxDistanceSquared,
            long clickedNanos,
            boolean clickedStorage,
            BlockPos otherHalf) {
        String dimension = dimension(minecraft.level);
        ArrayList<ChestShopTargetMatcher.Candidate<ClickTarget>> candidates = new ArrayList<>();
        ArrayList<ChestShopTargetMatcher.Candidate<ClickTarget>> otherCandidates = new ArrayList<>();
        // Signs are ordered by packed position so the matcher sees candidates in the same order
        // each time.
        for (SignBlockEntity sign : nearbySigns(minecraft, origin, maxDistanceSquared).stream()
                .sorted(Comparator.comparingLong(value -> value.getBlockPos().asLong()))
                .toList()) {
            if (sign.getLevel() != minecraft.level) {
                continue;
            }
            List<ChestShopTargetMatcher.Candidate<ClickTarget>> destination = candidates;
            // In container mode only signs whose attached block is the clicked container or its
            // other half are kept, each in its own list.
            if (clickedStorage) {
                BlockPos signPos = sign.getBlockPos();
                BlockState state = sign.getBlockState();
                BlockPos storage = state.hasProperty(WallSignBlock.FACING)
                        ? signPos.relative(state.getValue(WallSignBlock.FACING).getOpposite())
                        : signPos.below();
                if (storage.equals(origin)) {
                    destination = candidates;
                } else if (otherHalf != null && storage.equals(otherHalf)) {
                    destination = otherCandidates;
                } else {
                    continue;
                }
            }
            addTargetCandidate(destination, server, dimension, sign, true, origin, clickedNanos);
            addTargetCandidate(destination, server, dimension, sign, false, origin, clickedNanos);
        }
        // Container mode lets the matcher choose between the clicked half and the other half;
        // player mode picks the nearest match within the distance limit.
        return clickedStorage
                ? ChestShopTargetMatcher.attachedToStorage(header, candidates, otherCandidates).orElse(null)
                : ChestShopTargetMatcher.nearest(header, candidates, maxDistanceSquared).orElse(null);
    }

    /**
     * Starts from every loaded sign in any level and at any distance; callers filter further. For
     * small radii it also probes a 7x7x7 cube, which finds signs whose load event was skipped for
     * lack of a server context.
     */
    private Set<SignBlockEntity> nearbySigns(Minecraft minecraft, BlockPos origin, long maxDistanceSquared) {
        Set<SignBlockEntity> signs = new HashSet<>(loadedSigns.values());
        if (maxDistanceSquared <= 9) {
            for (int x = -3; x <= 3; x++) {
                for (int y = -3; y <= 3; y++) {
                    for (int z = -3; z <= 3; z++) {
                        BlockPos pos = origin.offset(x, y, z);
                        // Example: offset (2,2,1) gives 9 and is included, while (2,2,2) gives 12
                        // and is not.
                        if (squaredDistance(origin, pos) <= maxDistanceSquared
                                && minecraft.level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
                            signs.add(sign);
                        }
                    }
                }
            }
        }
        return signs;
    }

    /**
     * Builds evidence for the unmatched journal: reporter, position, dimension, the recently
     * clicked container if any, and both sides of every sign within squared distance 9 of the
     * search origin.
     */
    private JsonObject unmatchedContext(long nowNanos) {
        Minecraft minecraft = Minecraft.getInstance();
        JsonObject context = new JsonObject();
        context.addProperty("mod_version", modVersion);
        ServerContext server = serverContext(minecraft);
        if (server != null) {
            context.addProperty("server", server.address());
        }
        if (minecraft.player != null) {
            context.addProperty("reporter_uuid", minecraft.player.getUUID().toString());
            context.add("player_position", positionJson(minecraft.player.blockPosition()));
        }
        if (minecraft.level == null) {
            return context;
        }
        String dimension = dimension(minecraft.level);
        context.addProperty("dimension", dimension);
        BlockPos clicked = recentContainerOrigin(minecraft, nowNanos);
        BlockPos searchOrigin = clicked != null
                ? clicked
                : minecraft.player == null ? null : minecraft.player.blockPosition();
        if (clicked != null) {
            JsonObject storage = positionJson(clicked);
            var blockId = BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(clicked).getBlock());
            storage.addProperty("block_id", blockId.toString());
            context.add("clicked_storage", storage);
            context.addProperty(
                    "click_age_ms",
                    Math.max(0L, (nowNanos - lastContainerClickNanos) / 1_000_000L));
        }
        if (searchOrigin == null) {
            return context;
        }
        JsonArray signs = new JsonArray();
        // The filter is needed because nearbySigns also returns loaded signs from anywhere and
        // from other levels.
        nearbySigns(minecraft, searchOrigin, 9).stream()
                .filter(sign -> sign.getLevel() == minecraft.level
                        && squaredDistance(searchOrigin, sign.getBlockPos()) <= 9)
                .sorted(Comparator.comparingLong(sign -> squaredDistance(searchOrigin, sign.getBlockPos())))
                .forEach(sign -> {
                    for (boolean front : new boolean[] {true, false}) {
                        JsonObject evidence = new JsonObject();
                        evidence.add("position", positionJson(sign.getBlockPos()));
                        evidence.addProperty("side", front ? "front" : "back");
                        BlockState state = sign.getBlockState();
                        BlockPos storage = state.hasProperty(WallSignBlock.FACING)
                                ? sign.getBlockPos().relative(state.getValue(WallSignBlock.FACING).getOpposite())
                                : sign.getBlockPos().below();
                        evidence.add("attached_storage", positionJson(storage));
                        SignText text = front ? sign.getText(SignTextSlot.FRONT) : sign.getText(SignTextSlot.BACK);
                        JsonArray plain = new JsonArray();
                        JsonArray components = new JsonArray();
                        for (int line = 0; line < 4; line++) {
                            Component message = text.getMessages(false).get(line);
                            plain.add(message.getString());
                            components.add(ComponentSnapshotJson.capture(message));
                        }
                        evidence.add("lines_plain", plain);
                        evidence.add("lines_component", components);
                        SignSnapshot parsed = snapshot(dimension, sign, front);
                        if (parsed != null) {
                            // The shop object is copied so the journal entry does not share the
                            // cached snapshot's JSON.
                            evidence.add("shop", parsed.shop().deepCopy());
                        }
                        signs.add(evidence);
                    }
                });
        context.add("candidate_signs", signs);
        return context;
    }

    /**
     * Writes a block position as an {x, y, z} object.
     */
    private static JsonObject positionJson(BlockPos pos) {
        JsonObject result = new JsonObject();
        result.addProperty("x", pos.getX());
        result.addProperty("y", pos.getY());
        result.addProperty("z", pos.getZ());
        return result;
    }

    /**
     * Adds one candidate per shop side, with its distance from the origin; chat-matched targets
     * carry no inventory snapshot.
     */
    private void addTargetCandidate(
            List<ChestShopTargetMatcher.Candidate<ClickTarget>> candidates,
            ServerContext server,
            String dimension,
            SignBlockEntity sign,
            boolean front,
            BlockPos origin,
            long clickedNanos) {
        SignSnapshot snapshot = snapshot(dimension, sign, front);
        if (snapshot == null) {
            return;
        }
        BlockPos signPos = sign.getBlockPos();
        Location location = new Location(
                server.address(), dimension, signPos.immutable(), front ? "front" : "back");
        JsonObject shop = snapshot.shop();
        long distanceSquared = squaredDistance(origin, signPos);
        candidates.add(new ChestShopTargetMatcher.Candidate<>(
                new ClickTarget(location, snapshot, claimAt(dimension, signPos), clickedNanos, null),
                shop.get("owner_text").getAsString(),
                shop.get("item_text").getAsString(),
                distanceSquared));
    }

    /**
     * True for chest and barrel block entities.
     */
    private static boolean isShopContainer(BlockEntity blockEntity) {
        return blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity;
    }

    /**
     * Coordinates are widened to long before subtracting, so large differences cannot overflow.
     * Example: (0,0,0) to (3,0,4) gives 25.
     */
    private static long squaredDistance(BlockPos left, BlockPos right) {
        long x = left.getX() - (long) right.getX();
        long y = left.getY() - (long) right.getY();
        long z = left.getZ() - (long) right.getZ();
        return x * x + y * y + z * z;
    }

    /**
     * Clears the field before anything else, so a second call does nothing; unmatched replies go
     * to the journal, matched ones become an interaction event.
     */
    private void finishInteraction() {
        PendingInteraction pending = pendingInteraction;
        pendingInteraction = null;
        if (pending == null) {
            return;
        }
        ChestShopChatParser.Details details =
                ChestShopChatParser.finish(pending.header(), pending.messages());
        // The journal write completes asynchronously; a failure is logged and does not reach the
        // caller.
        if (pending.target() == null) {
            unmatchedJournal.record(
                            pending.unmatchedContext(),
                            details,
                            pending.components())
                    .exceptionally(error -> {
                        LOGGER.warn("Could not retain an unmatched chest-shop reply", error);
                        return null;
                    });
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a server context or player the matched reply is dropped.
        if (serverContext(minecraft) == null || minecraft.player == null) {
            return;
        }
        localDetailChecks.put(pending.target().location().key(), clock.instant());
        JsonObject interaction = new JsonObject();
        interaction.addProperty("stock", details.stock());
        interaction.addProperty("item_text", details.item());
        addContainerFacts(interaction, minecraft, pending.target());
        interaction.add("raw_messages", strings(details.rawMessages()));
        JsonArray rawComponents = new JsonArray();
        pending.components().forEach(rawComponents::add);
        interaction.add("raw_components", rawComponents);
        interaction.add("enchantments", strings(details.enchantments()));
        interaction.add("lore", strings(details.lore()));
        // Missing quantities or prices are written as JSON null rather than left out.
        addInteger(interaction, "buy_quantity", details.buyQuantity());
        addPrice(interaction, "buy_price", details.buyPrice());
        addInteger(interaction, "sell_quantity", details.sellQuantity());
        addPrice(interaction, "sell_price", details.sellPrice());
        emit(
                minecraft,
                pending.target().location(),
                "interaction",
                pending.target().snapshot(),
                interaction,
                pending.target().claim());
    }

    /**
     * Finds the container behind or below the sign, as in captureCapacityRejection, and lets the
     * capacity helper add facts about it and the item.
     */
    private void addContainerFacts(JsonObject interaction, Minecraft minecraft, ClickTarget target) {
        BlockPos signPos = target.location().pos();
        BlockState sign = minecraft.level.getBlockState(signPos);
        BlockPos containerPos = sign.hasProperty(WallSignBlock.FACING)
                ? signPos.relative(sign.getValue(WallSignBlock.FACING).getOpposite())
                : signPos.below();
        BlockState container = minecraft.level.getBlockState(containerPos);
        boolean doubleChest = container.hasProperty(ChestBlock.TYPE)
                && container.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
        ChestShopContainerCapacity.addFacts(
                interaction,
                target.location().server(),
                BuiltInRegistries.BLOCK.getKey(container.getBlock()).toString(),
                doubleChest,
                target.snapshot().shop().get("item_text").getAsString());
    }

    /**
     * Trades, which carry trade_quantity, always upload; other events pass the dedup tracker keyed
     * by location and state group, compared on the semantic JSON before the per-report fields are
     * added.
     */
    private void emit(
            Minecraft minecraft,
            Location location,
            String source,
            SignSnapshot snapshot,
            JsonObject interaction,
            ClaimContext claim) {
        JsonObject semantic = semanticEvent(location, source, snapshot, interaction, claim);
        boolean trade = interaction != null && interaction.has("trade_quantity");
        if (!trade && !emissions.shouldEmit(
                location.key() + "|" + stateGroup(source), GSON.toJson(semantic), clock.millis(), source)) {
            return;
        }
        JsonObject event = withMetadata(
                semantic, UUID.randomUUID(), minecraft.player.getUUID(), modVersion, clock.instant());
        // Each emitted event is serialized and offered to the uploader as a one-element batch.
        uploader.offer(List.of(GSON.toJson(event)));
    }

    /**
     * Per-report fields are added to a copy, so the semantic object used for dedup does not
     * change. emit passes a fresh observation id on each call.
     */
    static JsonObject withMetadata(
            JsonObject semantic,
            UUID observationId,
            UUID reporter,
            String version,
            Instant at) {
        JsonObject event = semantic.deepCopy();
        event.addProperty("observation_id", observationId.toString());
        event.addProperty("mod_version", version);
        // parser_version is a fixed 1 in every report.
        event.addProperty("parser_version", 1);
        event.addProperty("observed_at", at.toString());
        event.addProperty("reporter_uuid", reporter.toString());
        return event;
    }

    /**
     * Builds the report fields that identify the shop and its state; sign, shop and interaction
     * are deep-copied, so later changes to cached snapshots or interaction objects do not alter an
     * event.
     */
    static JsonObject semanticEvent(
            Location location,
            String source,
            SignSnapshot snapshot,
            JsonObject interaction,
            ClaimContext claim) {
        JsonObject event = new JsonObject();
        event.addProperty("schema_version", 2);
        event.addProperty("chest_shop_schema_version", 1);
        event.addProperty("type", "economy.chest_shop");
        event.addProperty("server", location.server());
        event.addProperty("dimension", location.dimension());
        event.addProperty("x", location.pos().getX());
        event.addProperty("y", location.pos().getY());
        event.addProperty("z", location.pos().getZ());
        event.addProperty("side", location.side());
        event.addProperty("source", source);
        event.add("sign", snapshot == null ? JsonNull.INSTANCE : snapshot.sign().deepCopy());
        event.add("shop", snapshot == null ? JsonNull.INSTANCE : snapshot.shop().deepCopy());
        // Absent parts are JsonNull, which GSON writes out, so every event has the same keys.
        event.add("claim", claim == null ? JsonNull.INSTANCE : claimJson(claim));
        event.add("interaction", interaction == null ? JsonNull.INSTANCE : interaction.deepCopy());
        return event;
    }

    /**
     * Parses the sidebar title and visible lines; a recognised claim is stored for the player's
     * current chunk, so claims are known only for chunks the player has stood in on a maintenance
     * tick.
     */
    private void rememberClaim(Minecraft minecraft) {
        Objective objective = minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return;
        }
        List<String> lines = minecraft.level.getScoreboard().listPlayerScores(objective).stream()
                .map(entry -> ScoreboardLineText.visibleName(minecraft.level.getScoreboard(), entry))
                .toList();
        ClaimContextParser.parse(objective.getDisplayName().getString(), lines).ifPresent(claim -> {
            String dimension = dimension(minecraft.level);
            claimsByChunk.put(chunkKey(dimension, minecraft.player.blockPosition()), claim);
        });
    }

    /**
     * Returns null when no claim has been seen for that chunk.
     */
    private ClaimContext claimAt(String dimension, BlockPos pos) {
        return claimsByChunk.get(chunkKey(dimension, pos));
    }

    /**
     * Only known shop sides are queued for a removal check; other unloads are ignored.
     */
    private void rememberPossibleRemoval(ClientLevel level, BlockPos pos, String dimension, String side) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerContext server = serverContext(minecraft);
        if (server == null) {
            return;
        }
        Location location = new Location(server.address(), dimension, pos.immutable(), side);
        if (!knownShopLocations.contains(location.key())) {
            return;
        }
        pendingMissing.put(location.key(), new PendingMissing(location, level));
        missingToCheck.offer(location.key());
    }

    /**
     * Removes the location from both the pending map and the queue.
     */
    private void forgetPossibleRemoval(String key) {
        pendingMissing.remove(key);
        missingToCheck.remove(key);
    }

    /**
     * Polls up to 16 queued keys within the frame budget; removal is reported only when the same
     * level is loaded at that chunk and no sign stands there.
     */
    private void checkMissing(Minecraft minecraft, ServerContext server, int alreadyProcessed) {
        int checked = 0;
        while (checked < MISSING_CHECK_BUDGET_PER_TICK
                && frameBudget.allows(alreadyProcessed + checked)) {
            String key = missingToCheck.poll();
            if (key == null) {
                return;
            }
            checked++;
            PendingMissing missing = pendingMissing.get(key);
            // Keys forgotten since they were queued have no pending entry and are skipped.
            if (missing == null) {
                continue;
            }
            BlockPos pos = missing.location().pos();
            // A different level or an unloaded chunk sends the key to the back of the queue, so
            // chunk unloads are not mistaken for removed signs.
            if (missing.level() != minecraft.level
                    || !minecraft.level.getChunkSource().hasChunk(
                            pos.getX() >> 4,
                            pos.getZ() >> 4)) {
                missingToCheck.offer(key);
                continue;
            }
            // A sign at the position again means no removal; the pending entry is dropped.
            if (minecraft.level.getBlockEntity(missing.location().pos()) instanceof SignBlockEntity) {
                forgetPossibleRemoval(missing.location().key());
                continue;
            }
            emit(
                    minecraft,
                    missing.location(),
                    "missing",
                    null,
                    null,
                    claimAt(missing.location().dimension(), missing.location().pos()));
            forgetPossibleRemoval(missing.location().key());
        }
    }

    /**
     * Null unless a server entry and connection exist and PassiveSession permits the address; the
     * returned address is normalized and must yield a value, since orElseThrow raises
     * NoSuchElementException on an empty result.
     */
    private static ServerContext serverContext(Minecraft minecraft) {
        if (minecraft == null
                || minecraft.getCurrentServer() == null
                || minecraft.getConnection() == null
                || !PassiveSession.allowed(
                        minecraft.getCurrentServer().ip,
                        FabricLoader.getInstance().isModLoaded("kitpah"))) {
            return null;
        }
        return new ServerContext(ServerScope.normalize(minecraft.getCurrentServer().ip).orElseThrow());
    }

    /**
     * Dimension identifier in text form, used in every key.
     */
    private static String dimension(ClientLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Shifting by 4 floors to the chunk index. Example: x = -1 gives chunk -1 and x = 17 gives
     * chunk 1.
     */
    private static String chunkKey(String dimension, BlockPos pos) {
        return dimension + "|" + (pos.getX() >> 4) + "|" + (pos.getZ() >> 4);
    }

    /**
     * Same layout as Location.key without the side, so adding "front" or "back" gives the full
     * key.
     */
    private static String locationPrefix(String dimension, BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerContext server = serverContext(minecraft);
        return (server == null ? "" : server.address())
                + "|" + dimension + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ() + "|";
    }

    /**
     * interaction and capacity keep their own dedup groups; every other source, including
     * sign_scan and missing, shares "sign", so a missing event replaces the last scan state.
     */
    private static String stateGroup(String source) {
        return source.equals("interaction") || source.equals("capacity") ? source : "sign";
    }

    /**
     * Copies the four claim fields into JSON.
     */
    private static JsonObject claimJson(ClaimContext claim) {
        JsonObject json = new JsonObject();
        json.addProperty("nation", claim.nation());
        json.addProperty("claim", claim.claim());
        json.addProperty("raw", claim.raw());
        json.addProperty("scoreboard_title", claim.scoreboardTitle());
        return json;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray json = new JsonArray();
        values.forEach(json::add);
        return json;
    }

    /**
     * Prices go out as plain decimal strings without trailing zeros. Example: 12.50 becomes "12.5"
     * and 100 becomes "100", not "1E+2".
     */
    private static void addPrice(JsonObject json, String name, BigDecimal value) {
        if (value == null) {
            json.add(name, JsonNull.INSTANCE);
        } else {
            json.addProperty(name, value.stripTrailingZeros().toPlainString());
        }
    }

    private static void addInteger(JsonObject json, String name, Integer value) {
        if (value == null) {
            json.add(name, JsonNull.INSTANCE);
        } else {
            json.addProperty(name, value);
        }
    }

    /**
     * The reply is finished before the journal closes, so an unmatched reply in progress is still
     * recorded.
     */
    @Override
    public void close() {
        finishInteraction();
        unmatchedJournal.close();
    }

    /**
     * Identifies one side of one sign on one server. Example key:
     * s|minecraft:overworld|10|64|-5|front.
     */
    record Location(String server, String dimension, BlockPos pos, String side) {
        String key() {
            return server + "|" + dimension + "|" + pos.getX()
                    + "|" + pos.getY() + "|" + pos.getZ() + "|" + side;
        }
    }

    /**
     * Record equality compares both JSON objects deeply, which currentTarget and scanSide rely on.
     */
    record SignSnapshot(JsonObject sign, JsonObject shop) {}

    private record ServerContext(String address) {}

    /**
     * Identifies a sign block regardless of side.
     */
    private record SignRefKey(String dimension, long pos) {}

    /**
     * Identifies one side of a sign for the parse cache.
     */
    private record SideKey(String dimension, long pos, boolean front) {}

    /**
     * The parse inputs are kept by reference for identity comparison in snapshot.
     */
    private record CachedSide(SignText text, BlockState state, boolean waxed, SignSnapshot snapshot) {}

    /**
     * snapshot is null when the last emitted scan was a missing event.
     */
    private record LastScan(SignSnapshot snapshot, ClaimContext claim, long emittedMillis) {}

    /**
     * The level is kept so a check after a world change is requeued instead of run against another
     * level.
     */
    private record PendingMissing(Location location, ClientLevel level) {}

    /**
     * inventory is set only for trade clicks and null for targets found by matching chat headers.
     */
    private record ClickTarget(
            Location location,
            SignSnapshot snapshot,
            ClaimContext claim,
            long clickedNanos,
            ChestShopItemProfileCapture.Snapshot inventory) {}

    /**
     * deadlineNanos is a System.nanoTime value, compared in finishPendingTrades.
     */
    private record PendingTrade(ClickTarget target, JsonObject interaction, long deadlineNanos) {}

    /**
     * The two lists are mutable and shared by every copy; unmatchedContext is set only when target
     * is null.
     */
    private record PendingInteraction(
            ClickTarget target,
            ChestShopChatParser.Header header,
            ArrayList<String> messages,
            ArrayList<JsonObject> components,
            JsonObject unmatchedContext,
            long clickedNanos,
            long lastMessageNanos) {
        /**
         * Returns a copy that differs only in the last-message time, which the quiet-period check
         * in tick reads.
         */
        PendingInteraction withLastMessageNanos(long value) {
            return new PendingInteraction(
                    target,
                    header,
                    messages,
                    components,
                    unmatchedContext,
                    clickedNanos,
                    value);
        }
    }
}
