/* Stand-in for Minecraft's MouseButtonEvent: a press or release at a screen position; buttons are numbered left 1, middle 2, right 3, as the mod's widgets read them. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
