/* Stand-in for Minecraft's SignText: the four lines of one side of a sign. */
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
	private final List<Component> messages;

	public SignText(List<Component> lines) {
		List<Component> four = new ArrayList<>(lines);
		while (four.size() < 4) four.add(Component.empty());
		this.messages = List.copyOf(four.subList(0, 4));
	}

	/** The four lines; the stand-in keeps no separately filtered text. */
	public List<Component> getMessages(boolean filtered) {
		return messages;
	}

	/** Black, not glowing, as a sign starts (the launcher's signs are not dyed). */
	public DyeColor getColor() {
		return DyeColor.BLACK;
	}

	/**
	 * Always false here, whereas Minecraft's sign text keeps a glowing flag for each side.
	 */
	public boolean hasGlowingText() {
		return false;
	}
}
