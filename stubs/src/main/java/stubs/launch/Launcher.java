/* The start: a stand-in Fabric client launcher that boots Mixin, applies the mod's mixins and runs the game client. */
package stubs.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
	private Launcher() {
	}

	public static void main(String[] args) throws Throwable {
		JsonObject mod;
		try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
			if (in == null) {
				throw new IllegalStateException("fabric.mod.json is not on the class path");
			}
			mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		System.err.println("[launcher] Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());

		System.setProperty("mixin.service", StubMixinService.class.getName());
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		// Entrypoints in fabric.mod.json are never run here, unlike Fabric Loader, which calls the
		// entrypoints a mod declares.
		if (mod.has("mixins")) {
			for (JsonElement config : mod.getAsJsonArray("mixins")) {
				// An entry's environment field is ignored and every configuration is added, unlike
				// Fabric Loader, which skips configurations meant for the other side.
				String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
				System.err.println("[launcher] Mixin configuration " + name);
				Mixins.addConfiguration(name);
			}
		}
		StubMixinService.enterDefaultPhase();
		IMixinTransformer transformer = ((StubMixinService) MixinService.getService()).createTransformer();

		GameClassLoader loader = new GameClassLoader(transformer);
		StubMixinService.gameLoader(loader);
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class.forName("stubs.client.GameClient", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
