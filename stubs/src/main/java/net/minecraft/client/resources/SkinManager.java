/* Stand-in for Minecraft's SkinManager: no skin texture service is reachable here, so a profile gets the default skin, as one without skin textures does. */
package net.minecraft.client.resources;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
	public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
		return CompletableFuture.completedFuture(Optional.of(DefaultPlayerSkin.getDefaultSkin()));
	}
}
