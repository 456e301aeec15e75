/* Stand-in for Minecraft's TextColor: an RGB colour, named when it is one of the 16 chat colours. */
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public record TextColor(int value, String name) {
	public static TextColor fromLegacyFormat(ChatFormatting formatting) {
		return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
	}

	public static TextColor fromRgb(int rgb) {
		return new TextColor(rgb & 0xFFFFFF, null);
	}

	/** Parses "#RRGGBB" or a chat colour name; null when it is neither. */
	public static TextColor parseColor(String text) {
		// Only the seven-character form is read, while Minecraft's parser takes any hex digits
		// after the hash up to FFFFFF.
		if (text.startsWith("#") && text.length() == 7) {
			try {
				return fromRgb(Integer.parseInt(text.substring(1), 16));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		ChatFormatting formatting = ChatFormatting.getByName(text);
		return formatting == null ? null : fromLegacyFormat(formatting);
	}

	/** The JSON text format's form: the name, or "#RRGGBB". */
	public String serialize() {
		return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
	}
}
