/* The launcher's game client: the client thread, 20 ticks a second, the `client` entrypoint and the command loop (the README's Start and Commands). */
package stubs.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.serialization.JsonOps;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class GameClient {
	private static final long TICK_NANOS = 50_000_000L;
	private static final String END = new String("end of input");
	private static final PacketSender SENDER = new PacketSender() {
	};

	private final Minecraft minecraft = new Minecraft();
	private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
	/** Levels seen on this run, by server address and dimension, so returning to one shows its blocks again. */
	private final Map<String, Level> levels = new HashMap<>();
	private long tick;
	private long nextCommandTick;
	private boolean running = true;

	private GameClient() {
	}

	/** Started by the launcher inside the transforming class loader, on the thread that becomes the client thread. */
	public static void main(String[] args) {
		new GameClient().run();
	}

	private void run() {
		initializeEntrypoints();
		Thread reader = new Thread(this::readInput, "Stdin reader");
		reader.setDaemon(true);
		reader.start();
		long next = System.nanoTime();
		while (running) {
			tick();
			next += TICK_NANOS;
			long sleep = next - System.nanoTime();
			if (sleep > 0) {
				try {
					Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				// When a tick runs late, the schedule restarts from now, so the missed ticks are
				// dropped; Minecraft's timer instead runs several ticks in one frame to catch up.
				next = System.nanoTime();
			}
		}
		System.err.println("[client] Stopping");
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
		System.out.flush();
		System.exit(0);
	}

	private void initializeEntrypoints() {
		JsonObject entrypoints = FabricLoader.getInstance().modJson().getAsJsonObject("entrypoints");
		JsonArray client = entrypoints == null ? null : entrypoints.getAsJsonArray("client");
		if (client == null) return;
		for (JsonElement entry : client) {
			String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
			try {
				Class<?> type = Class.forName(name, true, GameClient.class.getClassLoader());
				((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
				System.err.println("[launcher] Client entrypoint " + name + " initialized");
			} catch (Throwable e) {
				System.err.println("[launcher] Client entrypoint " + name + " could not be loaded: " + e);
				e.printStackTrace();
			}
		}
	}

	private void readInput() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				input.add(line);
			}
		} catch (IOException e) {
			System.err.println("[client] Reading commands failed: " + e);
		}
		input.add(END);
	}

	/** One client tick: queued tasks, at most one command (a tick apart), the open screen's tick, END_CLIENT_TICK, a frame. */
	private void tick() {
		tick++;
		minecraft.runTasks();
		if (tick >= nextCommandTick) {
			String line = input.poll();
			if (line == END) {
				running = false;
				return;
			}
			if (line != null) {
				nextCommandTick = tick + 1;
				command(line.strip());
				if (!running) return;
			}
		}
		Screen screen = minecraft.gui.screen();
		if (screen != null) screen.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
		render();
	}

	/** The frame of each tick: the open screen's render. */
	private void render() {
		// One frame is recorded per tick, 20 a second, whereas Minecraft renders frames as often
		// as it can between ticks.
		ScreenCommands.render();
	}

	private void command(String line) {
		if (line.isEmpty() || line.startsWith("#")) return;
		int space = line.indexOf(' ');
		String name = space < 0 ? line : line.substring(0, space);
		String args = space < 0 ? "" : line.substring(space + 1).strip();
		System.out.println("> " + line);
		try {
			if (!own(name, args) && !ScreenCommands.run(name, args) && !XaeroCommands.run(name, args)) {
				System.out.println("[error] Unknown command: " + name);
			}
		} catch (RuntimeException e) {
			System.out.println("[error] " + name + ": " + e);
			e.printStackTrace();
		}
	}

	private boolean own(String name, String args) {
		switch (name) {
			case "join" -> join(args);
			case "leave" -> leave();
			case "dimension" -> dimension(args);
			case "move" -> move(args);
			case "sidebar" -> sidebar(args);
			case "message" -> message(args);
			case "chat" -> chat(args);
			case "command" -> sendCommand(args);
			case "tab" -> tab(args);
			case "tabkey" -> minecraft.options.keyPlayerList.setDown(args.equalsIgnoreCase("down"));
			case "fill" -> fill(args);
			case "sign" -> sign(args);
			case "unload" -> unload(args);
			case "use" -> click(args, false);
			case "attack" -> click(args, true);
			case "open" -> open(args);
			case "slot" -> slot(args);
			case "inventory" -> inventory(args);
			case "close" -> minecraft.gui.setScreen(null);
			case "wait" -> nextCommandTick = tick + Math.max(1, Math.round(Double.parseDouble(args) * 20));
			case "quit" -> running = false;
			default -> {
				return false;
			}
		}
		return true;
	}

	// Connection

	private void join(String args) {
		String[] parts = args.split("\\s+");
		if (parts[0].isEmpty()) throw new IllegalArgumentException("join <address> [player]");
		if (minecraft.getConnection() != null) leave();
		String address = parts[0];
		User user = new User(parts.length > 1 ? parts[1] : "Steve");
		minecraft.setUser(user);
		GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
		GameProfileRepository.remember(profile);
		ClientPacketListener connection = new ClientPacketListener();
		connection.addPlayer(new PlayerInfo(profile, null, null));
		ClientLevel level = level(address, Level.OVERWORLD, connection.scoreboard());
		LocalPlayer player = new LocalPlayer(profile, new Inventory());
		// The player always starts at x 0.5, z 0.5, one block above Level.DEFAULT_TOP_Y; in the
		// game, the server sends the spawn position.
		player.setPos(0.5, Level.DEFAULT_TOP_Y + 1, 0.5);
		minecraft.connect(new ServerData(address), connection, level, player);
		System.out.println("[game] Joined " + address + " as " + user.getName());
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, SENDER, minecraft);
		loadBlockEntities(level);
	}

	private void leave() {
		ClientPacketListener connection = requireConnection();
		String address = minecraft.getCurrentServer().ip;
		minecraft.gui.setScreen(null);
		unloadBlockEntities(minecraft.level);
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
		minecraft.connect(null, null, null, null);
		System.out.println("[game] Left " + address);
	}

	private ClientLevel level(String address, ResourceKey<Level> dimension, Scoreboard scoreboard) {
		String key = address.toLowerCase(Locale.ROOT) + "|" + dimension.identifier();
		// A level seen before keeps its blocks and block entities across leave and join, unlike
		// the game, which builds every level afresh from the chunks a server sends.
		ClientLevel level = new ClientLevel(dimension, levels.get(key), scoreboard);
		levels.put(key, level);
		return level;
	}

	private void dimension(String args) {
		requireConnection();
		Identifier id = Identifier.parse(args);
		ResourceKey<Level> dimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id);
		unloadBlockEntities(minecraft.level);
		ClientLevel level = level(minecraft.getCurrentServer().ip, dimension, minecraft.getConnection().scoreboard());
		minecraft.level = level;
		System.out.println("[game] Now in " + id);
		loadBlockEntities(level);
	}

	/** A level's chunks load: each block entity it holds loads into it (a level seen before keeps its blocks). */
	private static void loadBlockEntities(ClientLevel level) {
		for (BlockEntity blockEntity : level.blockEntities()) {
			blockEntity.setLevel(level);
			ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, level);
		}
	}

	private static void unloadBlockEntities(ClientLevel level) {
		for (BlockEntity blockEntity : level.blockEntities()) {
			ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(blockEntity, level);
		}
	}

	private void move(String args) {
		requirePlayer();
		String[] p = args.split("\\s+");
		minecraft.player.setPos(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
	}

	private ClientPacketListener requireConnection() {
		ClientPacketListener connection = minecraft.getConnection();
		if (connection == null) throw new IllegalStateException("not connected (use join first)");
		return connection;
	}

	private void requirePlayer() {
		requireConnection();
	}

	// Scoreboard, chat, commands, tab list

	private void sidebar(String args) {
		Scoreboard scoreboard = requireConnection().scoreboard();
		Objective old = scoreboard.getObjective("sidebar");
		if (old != null) scoreboard.removeObjective(old);
		if (args.isEmpty()) {
			System.out.println("[sidebar] (none)");
			return;
		}
		String[] parts = args.split("\\|", -1);
		Objective objective = scoreboard.addObjective("sidebar", component(parts[0]));
		// Lines are scored from the top down, each with its own invisible owner and its text as the display.
		for (int i = 1; i < parts.length; i++) {
			scoreboard.setScore(objective, "\u00a7" + Integer.toHexString(i % 16) + "\u00a7r".repeat(i / 16 + 1),
					parts.length - 1 - i, component(parts[i]));
		}
		scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
		System.out.println("[sidebar] " + String.join(" | ", parts));
	}

	/** A text of a command: `\\n` is a line break, and a text starting with { is a component in the JSON text format. */
	static Component component(String text) {
		if (text.startsWith("{")) {
			try {
				return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(text)).getOrThrow();
			} catch (RuntimeException notJson) {
				// Taken as plain text.
			}
		}
		return Component.literal(text.replace("\\n", "\n"));
	}

	private void message(String args) {
		Component message = component(args);
		minecraft.gui.hud.getChat().addMessage(message);
		ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
	}

	private void chat(String args) {
		int space = args.indexOf(' ');
		if (space < 0) throw new IllegalArgumentException("chat <sender> <text>");
		String sender = args.substring(0, space);
		Component message = component(args.substring(space + 1));
		PlayerInfo known = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(sender);
		GameProfile profile = known != null ? known.getProfile() : new User(sender).profile();
		minecraft.gui.hud.getChat().addMessage(Component.literal("<" + sender + "> ").append(message));
		// The signed message and the chat type parameters are passed as null. The real client
		// passes a bound chat type here, and passes the signed message when the chat is signed.
		ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, profile, null, Instant.now());
	}

	private void sendCommand(String args) {
		String command = args.startsWith("/") ? args.substring(1) : args;
		ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
	}

	/** tab <name> [display=<text>] [prefix=<text>]: a value runs to the next " key=". */
	private void tab(String args) {
		ClientPacketListener connection = requireConnection();
		Map<String, String> options = new HashMap<>();
		String[] head = args.split(" ", 2);
		String name = head[0];
		String rest = head.length > 1 ? head[1] : "";
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|\\s)(display|prefix)=(.*?)(?=\\s(?:display|prefix)=|$)").matcher(rest);
		while (m.find()) options.put(m.group(1), m.group(2));
		GameProfile profile = new User(name).profile();
		GameProfileRepository.remember(profile);
		PlayerTeam team = null;
		if (options.containsKey("prefix")) {
			team = connection.scoreboard().addPlayerTeam("tab_" + name);
			team.setPlayerPrefix(component(options.get("prefix")));
			connection.scoreboard().addPlayerToTeam(name, team);
		}
		Component display = options.containsKey("display") ? component(options.get("display")) : null;
		connection.addPlayer(new PlayerInfo(profile, display, team));
		System.out.println("[tab] " + minecraft.gui.hud.getTabList().getNameForDisplay(connection.getPlayerInfo(name)).getString());
	}

	// World

	private void fill(String args) {
		requireConnection();
		String[] p = args.split("\\s+");
		int x0 = Integer.parseInt(p[0]), z0 = Integer.parseInt(p[1]), x1 = Integer.parseInt(p[2]), z1 = Integer.parseInt(p[3]);
		BlockState state = p.length > 4 ? Blocks.byId(Identifier.parse(p[4])).defaultBlockState() : Blocks.WATER.defaultBlockState();
		int y = p.length > 5 ? Integer.parseInt(p[5]) : Level.DEFAULT_TOP_Y;
		for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
			for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
				minecraft.level.setTopBlock(x, z, state, y);
			}
		}
		System.out.println("[world] Filled " + x0 + "," + z0 + " to " + x1 + "," + z1 + " with " + state + " at " + y);
	}

	private static BlockPos pos(String[] p) {
		return new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/**
	 * sign <x> <y> <z> <l1>|<l2>|<l3>|<l4> [chest|barrel|double_chest]: with a container, a wall sign facing north on
	 * the container south of it (a double chest's other half to the east); without one, a standing sign.
	 */
	private void sign(String args) {
		requireConnection();
		ClientLevel level = minecraft.level;
		String[] p = args.split(" ", 4);
		BlockPos pos = pos(p);
		String rest = p.length > 3 ? p[3] : "";
		String container = null;
		for (String kind : List.of("double_chest", "chest", "barrel")) {
			if (rest.equals(kind) || rest.endsWith(" " + kind)) {
				container = kind;
				// Only a trailing container word is cut off, so a last sign line that ends in "
				// chest" turns into a container request and loses that word.
				rest = rest.substring(0, rest.length() - kind.length()).stripTrailing();
				break;
			}
		}
		List<Component> lines = new ArrayList<>();
		for (String line : rest.split("\\|", -1)) lines.add(component(line));
		List<BlockEntity> loaded = new ArrayList<>();
		BlockState signState;
		if (container == null) {
			signState = Blocks.OAK_SIGN.defaultBlockState();
		} else {
			signState = Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.NORTH);
			BlockPos at = pos.relative(Direction.SOUTH);
			if (container.equals("barrel")) {
				level.setBlock(at, Blocks.BARREL.defaultBlockState());
				loaded.add(new BarrelBlockEntity(at, Blocks.BARREL.defaultBlockState()));
			} else {
				boolean dbl = container.equals("double_chest");
				BlockState chest = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)
						.setValue(ChestBlock.TYPE, dbl ? ChestType.LEFT : ChestType.SINGLE);
				level.setBlock(at, chest);
				loaded.add(new ChestBlockEntity(at, chest));
				if (dbl) {
					BlockPos other = ChestBlock.getConnectedBlockPos(at, chest);
					BlockState half = chest.setValue(ChestBlock.TYPE, ChestType.RIGHT);
					level.setBlock(other, half);
					loaded.add(new ChestBlockEntity(other, half));
				}
			}
		}
		level.setBlock(pos, signState);
		SignBlockEntity sign = new SignBlockEntity(pos, signState);
		sign.setText(SignTextSlot.FRONT, new SignText(lines));
		loaded.add(sign);
		for (BlockEntity blockEntity : loaded) {
			BlockEntity replaced = level.removeBlockEntity(blockEntity.getBlockPos());
			if (replaced != null) ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(replaced, level);
			level.setBlockEntity(blockEntity);
			ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, level);
		}
		System.out.println("[world] Sign at " + pos.toShortString() + ": " + rest + (container == null ? "" : " on a " + container));
	}

	private void unload(String args) {
		requireConnection();
		BlockPos pos = pos(args.split("\\s+"));
		BlockEntity removed = minecraft.level.removeBlockEntity(pos);
		if (removed == null) {
			System.out.println("[world] No block entity at " + pos.toShortString());
			return;
		}
		minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState());
		ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(removed, minecraft.level);
		System.out.println("[world] Removed " + removed.getBlockState() + " at " + pos.toShortString());
	}

	/** The face of the block that looks toward the player. */
	private Direction facingPlayer(BlockPos pos) {
		double dx = minecraft.player.getX() - (pos.getX() + 0.5), dz = minecraft.player.getZ() - (pos.getZ() + 0.5);
		if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
		return dz > 0 ? Direction.SOUTH : Direction.NORTH;
	}

	private void click(String args, boolean attack) {
		requirePlayer();
		BlockPos pos = pos(args.split("\\s+"));
		Direction face = facingPlayer(pos);
		InteractionResult result = attack
				? AttackBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, pos, face)
				: UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND,
						new BlockHitResult(pos));
		System.out.println("[game] " + (attack ? "Attacked " : "Used ") + minecraft.level.getBlockState(pos) + " at "
				+ pos.toShortString() + " (" + result + ")");
	}

	// Screens and items

	private void open(String args) {
		requirePlayer();
		String[] p = args.split(" ", 2);
		int rows = Integer.parseInt(p[0]);
		Component title = component(p.length > 1 ? p[1] : "Chest");
		ChestMenu menu = new ChestMenu(new SimpleContainer(rows * 9), rows, minecraft.player.getInventory());
		minecraft.gui.setScreen(new ContainerScreen(menu, title));
		System.out.println("[screen] Opened " + title.getString() + " (" + rows + " rows)");
	}

	/** An item stack from <item id> <count> [<name>[|<lore line>...]]. */
	private static ItemStack stack(String[] p, int from) {
		ItemStack stack = new ItemStack(Item.byId(Identifier.parse(p[from])), Integer.parseInt(p[from + 1]));
		if (p.length > from + 2) {
			String[] text = p[from + 2].split("\\|", -1);
			if (!text[0].isEmpty()) stack.set(DataComponents.CUSTOM_NAME, component(text[0]));
			if (text.length > 1) {
				List<Component> lore = new ArrayList<>();
				for (int i = 1; i < text.length; i++) lore.add(component(text[i]));
				stack.set(DataComponents.LORE, new ItemLore(lore));
			}
		}
		return stack;
	}

	private void slot(String args) {
		if (!(minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
			throw new IllegalStateException("no container screen is open");
		}
		String[] p = args.split(" ", 4);
		Slot slot = screen.getMenu().slots.get(Integer.parseInt(p[0]));
		ItemStack stack = stack(p, 1);
		slot.set(stack);
		System.out.println("[screen] Slot " + p[0] + ": " + stack + " \"" + stack.getHoverName().getString() + "\"");
	}

	private void inventory(String args) {
		requirePlayer();
		String[] p = args.split(" ", 4);
		ItemStack stack = stack(p, 1);
		minecraft.player.getInventory().setItem(Integer.parseInt(p[0]), stack);
		System.out.println("[inventory] Slot " + p[0] + ": " + stack);
	}
}
