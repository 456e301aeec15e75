/* Stand-in for Minecraft's Screen: only the members the mod and the other stand-ins call. */
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
