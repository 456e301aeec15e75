/* Stand-in for Minecraft's CharacterEvent: one typed character, for the focused text field. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
