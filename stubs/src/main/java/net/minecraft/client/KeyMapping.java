/* Stand-in for Minecraft's KeyMapping: a key binding that is held down or not. */
package net.minecraft.client;

public class KeyMapping {
	private volatile boolean down;

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}
}
