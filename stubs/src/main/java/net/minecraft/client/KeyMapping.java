/* Stand-in for Minecraft's KeyMapping: a named key binding that is held down or not. */
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private volatile boolean down;

	public KeyMapping(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}
}
