/* Stand-in for Minecraft's KeyboardHandler: the clipboard; what is copied is printed. */
package net.minecraft.client;

public class KeyboardHandler {
	public void setClipboard(String text) {
		System.out.println("[clipboard] " + text);
	}
}
