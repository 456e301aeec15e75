/* Stand-in for Minecraft's Style: colour and the bold/italic/underlined/strikethrough/obfuscated flags (null = inherit). */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
		Boolean obfuscated) {
	public static final Style EMPTY = new Style(null, null, null, null, null, null);

	/**
	 * Value equality here, so any all-null Style counts as empty, where the game's isEmpty tests
	 * identity with EMPTY.
	 */
	public boolean isEmpty() {
		return equals(EMPTY);
	}

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style applyFormat(ChatFormatting formatting) {
		return switch (formatting) {
			case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
			case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
			case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
			case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
			case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
			case RESET -> EMPTY;
			default -> withColor(TextColor.fromLegacyFormat(formatting));
		};
	}
}
