/* Stand-in for Minecraft's LocalPlayer: the client's own player. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public LocalPlayer(GameProfile profile, Inventory inventory) {
		super(profile, inventory);
	}
}
