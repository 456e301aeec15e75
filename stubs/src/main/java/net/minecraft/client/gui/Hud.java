/* Stand-in for the in-game HUD parts the mod reaches through Gui.hud: the chat and the player list. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;

public class Hud {
	private final ChatComponent chat = new ChatComponent();
	private final PlayerTabOverlay tabList = new PlayerTabOverlay();

	public ChatComponent getChat() {
		return chat;
	}

	public PlayerTabOverlay getTabList() {
		return tabList;
	}
}
