/* Stand-in for Minecraft's Font: a fixed-advance font, every character 6 pixels wide and lines 9 high. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int ADVANCE = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
	}

	/** The longest prefix of text no wider than width. */
	public String plainSubstrByWidth(String text, int width) {
		int chars = Math.clamp(width / ADVANCE, 0, text.codePointCount(0, text.length()));
		return text.substring(0, text.offsetByCodePoints(0, chars));
	}

	/** Wraps the text at spaces into lines no wider than width; a word longer than a line is cut. */
	public List<FormattedCharSequence> split(Component text, int width) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		// Lines are built from the component's plain string, so colours and other styles are
		// dropped from them, whereas Minecraft's split keeps each line's style.
		for (String paragraph : text.getString().split("\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ", -1)) {
				String joined = line.isEmpty() ? word : line + " " + word;
				if (width(joined) <= width || line.isEmpty() && width(word) <= width) { line = joined; continue; }
				if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
				while (width(word) > width && width >= ADVANCE) {
					String head = plainSubstrByWidth(word, width);
					lines.add(new FormattedCharSequence(head));
					word = word.substring(head.length());
				}
				line = word;
			}
			lines.add(new FormattedCharSequence(line));
		}
		return lines;
	}
}
