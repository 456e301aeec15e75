/*
 * Mixin config plugin that decides which mixins apply. The two minimap mixins apply only when a
 * mod with id xaerominimap or xaerobetterpvp is loaded, and every other mixin always applies. The
 * decision lives in enabled() so it can be evaluated with explicit flags, apart from the Fabric
 * loader.
 */
package dev.bribeza.astrolabe.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class XaeroIntegrationPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		FabricLoader loader = FabricLoader.getInstance();
		return enabled(mixinClassName, loader.isModLoaded("xaerominimap"), loader.isModLoaded("xaerobetterpvp"));
	}

	static boolean enabled(String mixinClassName, boolean minimap, boolean betterPvp) {
		// Keeps only the simple class name, so "dev.bribeza.astrolabe.mixin.MinimapWorldMapMixin"
		// becomes "MinimapWorldMapMixin". With no dot, lastIndexOf gives -1 and the whole string
		// is used.
		String mixin = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
		return switch (mixin) {
			case "MinimapSessionMixin", "MinimapWorldMapMixin" -> minimap || betterPvp;
			default -> true;
		};
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
