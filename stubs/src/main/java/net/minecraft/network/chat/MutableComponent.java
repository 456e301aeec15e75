/* Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
	private final String text;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String text) {
		this.text = text;
	}

	@Override
	public String text() {
		return text;
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public List<Component> getSiblings() {
		// A read-only view, while Minecraft returns the live list, so siblings could be added
		// through it there.
		return Collections.unmodifiableList(siblings);
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting format : formats) {
			style = style.applyFormat(format);
		}
		return this;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MutableComponent that && text.equals(that.text) && style.equals(that.style)
				&& siblings.equals(that.siblings);
	}

	@Override
	public int hashCode() {
		return text.hashCode() * 31 + siblings.hashCode();
	}

	@Override
	public String toString() {
		return getString();
	}
}
