/* Stand-in for Minecraft's Player: an entity with a game profile and an inventory. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
	private final Inventory inventory;

	public Player(GameProfile profile, Inventory inventory) {
		super(profile.id());
		this.inventory = inventory;
	}

	public Inventory getInventory() {
		return inventory;
	}
}
