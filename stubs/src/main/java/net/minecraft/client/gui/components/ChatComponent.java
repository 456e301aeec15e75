/* Stand-in for Minecraft's ChatComponent: the chat window; each line added is printed as the player would read it. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
	public synchronized void addMessage(Component message) {
		for (String line : message.getString().split("\n", -1)) {
			System.out.println("[chat] " + line);
		}
	}

	/** A message the client itself shows (not from the server). */
	public void addClientSystemMessage(Component message) {
		addMessage(message);
	}
}
