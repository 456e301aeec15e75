/* Stand-in for Minecraft's PlayerTabOverlay: the player list; names a row as it is shown. */
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerTabOverlay {
	/** The row's display name if the server set one, else the name decorated by the player's team. */
	public Component getNameForDisplay(PlayerInfo info) {
		return info.getTabListDisplayName() != null ? info.getTabListDisplayName().copy()
				: PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().name()));
	}
}
