/* Stand-in for Minecraft's DefaultPlayerSkin: the skin of a player who has none of their own. */
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
	private static final PlayerSkin DEFAULT = new PlayerSkin(new PlayerSkin.Texture(
			Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));

	public static PlayerSkin getDefaultSkin() { return DEFAULT; }
}
