/* Stand-in for Minecraft's Component: a chat text node (literal text, style, siblings). */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}

	static MutableComponent empty() {
		return new MutableComponent("");
	}

	/** This node's own text, without the siblings. */
	String text();

	Style getStyle();

	List<Component> getSiblings();

	/** The whole plain text: this node's text followed by its siblings'. */
	default String getString() {
		StringBuilder out = new StringBuilder(text());
		for (Component sibling : getSiblings()) {
			out.append(sibling.getString());
		}
		return out.toString();
	}

	/** A deep mutable copy. */
	default MutableComponent copy() {
		// Siblings are deep-copied here, while Minecraft's copy puts the same sibling objects into
		// a new list.
		MutableComponent copy = new MutableComponent(text()).setStyle(getStyle());
		for (Component sibling : getSiblings()) {
			copy.append(sibling.copy());
		}
		return copy;
	}
}
