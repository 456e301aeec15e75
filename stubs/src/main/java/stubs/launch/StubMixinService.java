/* The launcher's Mixin service: boots Mixin without Fabric Loader, serves classes and bytecode from the class path. */
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class StubMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	private static IConsumer<MixinEnvironment.Phase> phaseConsumer;
	private static volatile ClassLoader gameLoader;

	static void gameLoader(ClassLoader loader) {
		gameLoader = loader;
	}

	/** Switches Mixin to the DEFAULT phase (after the configurations are added), else nothing is applied. */
	static void enterDefaultPhase() {
		phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
	}

	IMixinTransformer createTransformer() {
		return getInternal(IMixinTransformerFactory.class).createTransformer();
	}

	@Override
	public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
		super.wire(phase, consumer);
		phaseConsumer = consumer;
	}

	@Override
	public String getName() {
		return "Stand-in Fabric launcher";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return ClassLoader.getSystemResourceAsStream(name);
	}

	@Override
	protected ILogger createLogger(String name) {
		return new Logger(name);
	}

	// IClassProvider

	@Override
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return findClass(name, true);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		ClassLoader loader = gameLoader != null ? gameLoader : ClassLoader.getSystemClassLoader();
		return Class.forName(name, initialize, loader);
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
	}

	// IClassBytecodeProvider

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
			throws ClassNotFoundException, IOException {
		// The runTransformers argument is ignored, so the node always holds the raw class-path
		// bytes; Fabric Loader's service can return transformed bytes when asked.
		byte[] bytes = GameClassLoader.readClass(name.replace('/', '.'));
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	/** Mixin's log on standard error: info and above, and the debug lines that say which mixin is applied where. */
	private static final class Logger extends LoggerAdapterAbstract {
		Logger(String name) {
			super(name);
		}

		@Override
		public String getType() {
			return "launcher";
		}

		@Override
		public void catching(Level level, Throwable t) {
			log(level, "Catching", t);
		}

		@Override
		public void log(Level level, String message, Object... params) {
			Throwable thrown = params.length > 0 && params[params.length - 1] instanceof Throwable t ? t : null;
			if (!shown(level, message)) {
				return;
			}
			StringBuilder out = new StringBuilder();
			int param = 0;
			for (int i = 0; i < message.length(); i++) {
				if (message.startsWith("{}", i) && param < params.length) {
					out.append(params[param++]);
					i++;
				} else {
					out.append(message.charAt(i));
				}
			}
			print(level, out.toString(), thrown);
		}

		@Override
		public void log(Level level, String message, Throwable t) {
			if (shown(level, message)) {
				print(level, message, t);
			}
		}

		@Override
		public <T extends Throwable> T throwing(T t) {
			log(Level.WARN, "Throwing", t);
			return t;
		}

		private static boolean shown(Level level, String message) {
			return level.compareTo(Level.INFO) <= 0 || message.startsWith("Mixing ");
		}

		private void print(Level level, String message, Throwable thrown) {
			System.err.println("[" + level + "] [mixin] " + message);
			if (thrown != null) {
				thrown.printStackTrace();
			}
		}
	}
}
