/* Stand-in for Minecraft's client (net.minecraft.client.Minecraft): only the members the mod calls. */
package net.minecraft.client;

public class Minecraft {
	// Game and session side (helper A): the client thread and its task queue, the world, the player, the connection.
	private static Minecraft instance;
	{
		// First of all initializers, so the other parts may already reach the instance.
		instance = this;
	}
	private final Thread clientThread = Thread.currentThread();
	private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
	public final Options options = new Options();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public net.minecraft.client.multiplayer.ClientLevel level;
	public net.minecraft.client.player.LocalPlayer player;
	private net.minecraft.client.multiplayer.ClientPacketListener connection;
	private net.minecraft.client.multiplayer.ServerData currentServer;
	/**
	 * Starts as a fixed user named Steve, whereas Minecraft builds its user from the launch
	 * arguments.
	 */
	private User user = new User("Steve");
	private final Services services = new Services();

	/** Created once, by the launcher's game client, on the thread that becomes the client thread. */
	public Minecraft() {
	}

	public static Minecraft getInstance() { return instance; }

	public boolean isSameThread() { return Thread.currentThread() == clientThread; }

	/** Runs the task now on the client thread, else queues it for the next tick. */
	public void execute(Runnable task) {
		if (isSameThread()) task.run();
		else tasks.add(task);
	}

	/** Queues the task for the client thread's next tick, even from the client thread. */
	public java.util.concurrent.CompletableFuture<Void> schedule(Runnable task) {
		java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
		tasks.add(() -> {
			try {
				task.run();
				done.complete(null);
			} catch (RuntimeException e) {
				done.completeExceptionally(e);
				throw e;
			}
		});
		return done;
	}

	/** Runs the queued tasks (the client thread, once a tick). */
	public void runTasks() {
		for (int n = tasks.size(); n > 0; n--) {
			Runnable task = tasks.poll();
			if (task == null) break;
			try {
				task.run();
			} catch (RuntimeException e) {
				System.err.println("[client] Task failed: " + e);
				e.printStackTrace();
			}
		}
	}

	public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return connection; }

	public net.minecraft.client.multiplayer.ServerData getCurrentServer() { return currentServer; }

	/** Joins (or, with nulls, leaves) a server: the launcher's join and leave. */
	public void connect(net.minecraft.client.multiplayer.ServerData server, net.minecraft.client.multiplayer.ClientPacketListener listener,
			net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		this.currentServer = server;
		this.connection = listener;
		this.level = level;
		this.player = player;
	}

	public User getUser() { return user; }

	public void setUser(User user) { this.user = user; }

	/** The stand-in launcher only joins multiplayer servers. */
	public boolean hasSingleplayerServer() { return false; }

	public Services services() { return services; }

	// GUI side (helper B): the font, the in-game GUI holding the open screen, window, textures, sounds, skins.
	public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
	public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
	private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
	private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
	private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
	private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
	private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

	public com.mojang.blaze3d.platform.Window getWindow() { return window; }
	public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }
	public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }
	public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }
	public net.minecraft.client.resources.SkinManager getSkinManager() { return skinManager; }
}
