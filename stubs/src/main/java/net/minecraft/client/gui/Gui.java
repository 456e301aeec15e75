/* Stand-in for Minecraft's in-game GUI: holds the open screen. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	/** The chat and the player list (helper A). */
	public final Hud hud = new Hud();
	private Screen screen;

	public Screen screen() { return screen; }

	/** Closes the open screen (removed) and opens the given one (sized to the window and built), or none. */
	public void setScreen(Screen next) {
		Screen old = screen;
		screen = next;
		if (old != null && old != next) {
			old.removed();
			System.out.println("[screen] Closed " + old.getTitle().getString());
		}
		if (next != null) next.init(Minecraft.getInstance().getWindow().getWidth(), Minecraft.getInstance().getWindow().getHeight());
	}
}
