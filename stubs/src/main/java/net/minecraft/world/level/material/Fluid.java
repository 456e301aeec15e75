/* Stand-in for Minecraft's Fluid: only named as a registry type in the mod. */
package net.minecraft.world.level.material;

/**
 * Empty, unlike Minecraft's Fluid.
 */
public class Fluid {
}
