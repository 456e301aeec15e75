/* Stand-in for Minecraft's DyeColor: a dye colour (sign text colour; the launcher's signs are black). */
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
	BLACK;

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
