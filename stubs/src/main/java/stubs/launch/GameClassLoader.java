/* The launcher's class loader: child-first for the game and the mod, each class passed through Mixin's transformer. */
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Unlike ClassLoader's default parent-first order, it defines every class outside the SHARED
 * prefixes itself, from class-path bytes that Mixin transforms. A class with no bytes is generated
 * by Mixin or throws.
 */
final class GameClassLoader extends ClassLoader {
	private static final String[] SHARED = {
		"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.",
		"org.slf4j.", "stubs.launch."
	};

	static {
		registerAsParallelCapable();
	}

	private final IMixinTransformer transformer;

	GameClassLoader(IMixinTransformer transformer) {
		super("game", ClassLoader.getSystemClassLoader());
		this.transformer = transformer;
	}

	/** The raw bytes of a class on the class path, or null. */
	static byte[] readClass(String name) throws IOException {
		try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		for (String prefix : SHARED) {
			if (name.startsWith(prefix)) {
				return super.loadClass(name, resolve);
			}
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				loaded = findClass(name);
			}
			if (resolve) {
				resolveClass(loaded);
			}
			return loaded;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes;
		try {
			bytes = readClass(name);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		if (bytes == null) {
			bytes = transformer.generateClass(MixinEnvironment.getDefaultEnvironment(), name);
			if (bytes == null) {
				throw new ClassNotFoundException(name);
			}
		} else {
			bytes = transformer.transformClass(MixinEnvironment.getDefaultEnvironment(), name, bytes);
		}
		return defineClass(name, bytes, 0, bytes.length);
	}
}
