/*
 * Read-only getters for a Xaero map pixel's private light level and glowing flag.
 */
package dev.bribeza.astrolabe.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.region.MapPixel;

@Mixin(value = MapPixel.class, remap = false)
public interface XaeroSurfacePixelAccessor {
	@Accessor("light")
	byte astrolabe$light();

	@Accessor("glowing")
	boolean astrolabe$glowing();
}
