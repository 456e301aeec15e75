/* Stand-in for Minecraft's MouseButtonEvent: a press or release at a screen position; buttons carry the host's own numbering: left 1, middle 2, right 3. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
