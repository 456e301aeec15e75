/* Stand-in for Minecraft's KeyboardHandler: the clipboard (printed when set). */
package net.minecraft.client;

public class KeyboardHandler {
	private String clipboard = "";

	public void setClipboard(String text) {
		clipboard = text;
		System.out.println("[clipboard] " + text);
	}

	public String getClipboard() {
		return clipboard;
	}
}
