/* Stand-in for Minecraft's PlayerInfo: one tab-list row (profile, display name, team). */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
	private final GameProfile profile;
	private final Component tabListDisplayName;
	private final PlayerTeam team;

	public PlayerInfo(GameProfile profile, Component tabListDisplayName, PlayerTeam team) {
		this.profile = profile;
		this.tabListDisplayName = tabListDisplayName;
		this.team = team;
	}

	public GameProfile getProfile() {
		return profile;
	}

	/** The display name the server set for the tab list, or null. */
	public Component getTabListDisplayName() {
		return tabListDisplayName;
	}

	public PlayerTeam getTeam() {
		return team;
	}

	/** No skin service is reachable here: every listed player has the default skin. */
	public PlayerSkin getSkin() {
		return DefaultPlayerSkin.getDefaultSkin();
	}
}
