/* Stand-in for Minecraft's ChatFormatting: the legacy colour and style codes. */
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
	BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
	DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
	DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555),
	LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
	OBFUSCATED('k', -1), BOLD('l', -1), STRIKETHROUGH('m', -1), UNDERLINE('n', -1), ITALIC('o', -1), RESET('r', -1);

	private final char code;
	private final int color;

	ChatFormatting(char code, int color) {
		this.code = code;
		this.color = color;
	}

	public boolean isColor() {
		return color >= 0;
	}

	/** The RGB colour, or null for a style code. */
	public Integer getColor() {
		return isColor() ? color : null;
	}

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The colour named in the JSON text format, or null. */
	public static ChatFormatting getByName(String name) {
		for (ChatFormatting formatting : values()) {
			if (formatting.getName().equals(name)) {
				return formatting;
			}
		}
		return null;
	}
}
