/*
 * Looks up and draws player skins by name, caching up to 64 entries keyed by lower-cased name in
 * access order. A player in the connection's player list gets a skin at once; any other valid name
 * is fetched on one background thread, and every result is written back through the client thread.
 * While an entry is pending, draw and head render skeleton placeholders; once it settles, a
 * missing skin falls back to the default skin.
 */
package dev.bribeza.astrolabe.gui;

import com.mojang.authlib.GameProfile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

final class PlayerSkins {
	/**
	 * Access order is set (true), so each get moves the key to the end and the first key is the
	 * least recently used.
	 */
	private static final Map<String, Entry> CACHE = new LinkedHashMap<>(64, 0.75f, true);
	/**
	 * One daemon thread with a queue of 16 tasks; under AbortPolicy a full queue makes execute
	 * throw RejectedExecutionException, which entry catches.
	 */
	private static final ExecutorService WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
		new ArrayBlockingQueue<>(16),
		runnable -> {
			Thread thread = new Thread(runnable, "Astrolabe player skins");
			thread.setDaemon(true);
			return thread;
		}, new ThreadPoolExecutor.AbortPolicy());

	static {
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			// Interrupts any running fetch and drops queued tasks and cached entries when the
			// client stops.
			WORKER.shutdownNow();
			CACHE.clear();
		});
	}

	private static final class Entry {
		PlayerSkin skin;
		/**
		 * Starts true and becomes false on every outcome: online, invalid name, fetch done, fetch
		 * failed or queue full.
		 */
		boolean pending = true;
		PlayerSkinWidget widget;
	}

	private PlayerSkins() {
	}

	private static Entry entry(String name) {
		// Lower-casing makes "Steve" and "steve" share one entry, while the lookups below still
		// use the name as given.
		String key = name.toLowerCase(Locale.ROOT);
		Entry known = CACHE.get(key);
		if (known != null) return known;
		Entry created = new Entry();
		CACHE.put(key, created);
		// At 65 entries the first key, the least recently used one, is removed; the new entry sits
		// at the end and is never the one evicted.
		if (CACHE.size() > 64) {
			Iterator<String> i = CACHE.keySet().iterator();
			i.next();
			i.remove();
		}

		Minecraft mc = Minecraft.getInstance();
		ClientPacketListener connection = mc.getConnection();
		PlayerInfo online = connection == null ? null : connection.getPlayerInfo(name);
		if (online != null) {
			created.skin = online.getSkin();
			created.pending = false;
			return created;
		}
		// Only names of 1 to 16 letters, digits or underscores are fetched; any other name settles
		// at once with no skin.
		if (!name.matches("[A-Za-z0-9_]{1,16}")) {
			created.pending = false;
			return created;
		}

		try {
			WORKER.execute(() -> {
				try {
					// A blocking lookup, run on the worker thread rather than the client thread.
					Optional<GameProfile> profile = mc.services().profileResolver().fetchByName(name);
					if (profile.isEmpty()) {
						// Fields change only through mc.execute, so they are written on the same
						// client thread that draw reads them on.
						mc.execute(() -> created.pending = false);
						return;
					}
					// The skin request starts on the client thread, and its completion hops back
					// there again; an error or an empty Optional leaves skin null.
					mc.execute(() -> mc.getSkinManager().get(profile.get()).whenComplete((skin, error) -> mc.execute(() -> {
						created.skin = error == null && skin != null ? skin.orElse(null) : null;
						created.pending = false;
					})));
				} catch (RuntimeException error) {
					mc.execute(() -> created.pending = false);
				}
			});
		} catch (RejectedExecutionException full) {
			// A full queue settles the entry with no skin; because it stays cached, that name is
			// not fetched again until the entry is evicted.
			created.pending = false;
		}
		return created;
	}

	static void draw(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int mouseX, int mouseY) {
		Entry e = entry(name);
		if (e.pending) {
			UiSkeleton.portrait(g, x, y, w, h);
			return;
		}
		// The widget is rebuilt only when its size changes; its supplier reads e.skin each time,
		// so a settled skin shows without a rebuild.
		if (e.widget == null || e.widget.getWidth() != w || e.widget.getHeight() != h) {
			e.widget = new PlayerSkinWidget(w, h, Minecraft.getInstance().getEntityModels(),
				() -> e.skin == null ? DefaultPlayerSkin.getDefaultSkin() : e.skin);
		}
		e.widget.setPosition(x, y);
		e.widget.extractRenderState(g, mouseX, mouseY, 0f);
		// The label appears only on portraits taller than 50 pixels.
		if (e.skin == null && h > 50) {
			g.centeredText(Minecraft.getInstance().font,
				BankSkin.clip(Minecraft.getInstance().font, "Unavailable", w - 4),
				x + w / 2, y + h - 8, BankPalette.MUTED);
		}
	}

	static void head(GuiGraphicsExtractor g, String name, int x, int y, int size) {
		Entry e = entry(name);
		if (e.pending) {
			UiSkeleton.icon(g, x, y, size, size);
			return;
		}
		Identifier texture = (e.skin == null ? DefaultPlayerSkin.getDefaultSkin() : e.skin).body().texturePath();
		// Draws the 8x8 region at (8,8) of the 64x64 texture, then the region at (40,8) on top of
		// it, each scaled to size.
		g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8, 8, size, size, 8, 8, 64, 64);
		g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40, 8, size, size, 8, 8, 64, 64);
	}
}
