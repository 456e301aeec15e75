/* Stand-in for Minecraft's Window: a fixed 960x540 frame at GUI scale 1, so GUI and frame pixels are the same. */
package com.mojang.blaze3d.platform;

public class Window {
	public static final int WIDTH = 960, HEIGHT = 540;

	public int getWidth() { return WIDTH; }
	public int getHeight() { return HEIGHT; }
}
