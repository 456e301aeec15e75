/* Stand-in for Minecraft's EditBox: a one-line text field with a cursor, typing, deleting, a hint and a change responder. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int cursor;
	private int maxLength = 32;
	private boolean bordered = true;
	private int textColor = 0xFFE0E0E0, textColorUneditable = 0xFF707070;
	private Component hint;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setBordered(boolean bordered) { this.bordered = bordered; }
	public void setTextColor(int color) { textColor = color; }
	public void setTextColorUneditable(int color) { textColorUneditable = color; }
	public void setHint(Component hint) { this.hint = hint; }
	public void setResponder(Consumer<String> responder) { this.responder = responder; }

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) set(value.substring(0, maxLength), maxLength);
	}

	public void setValue(String text) {
		String clipped = text.length() > maxLength ? text.substring(0, maxLength) : text;
		set(clipped, clipped.length());
	}

	private void set(String text, int newCursor) {
		boolean changed = !text.equals(value);
		value = text;
		cursor = Math.clamp(newCursor, 0, text.length());
		if (changed && responder != null) responder.accept(text);
	}

	private boolean editable() { return visible && active && isFocused(); }

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!editable() || Character.isISOControl(event.codepoint())) return false;
		String typed = Character.toString(event.codepoint());
		if (value.length() + typed.length() > maxLength) return true;
		set(value.substring(0, cursor) + typed + value.substring(cursor), cursor + typed.length());
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!editable()) return false;
		// Only these keys are handled. Shift does not select, and there is no clipboard, no Ctrl+A
		// select-all and no word jump by Ctrl, all of which Minecraft's EditBox supports.
		switch (event.key()) {
			case KeyEvent.BACKSPACE -> { if (cursor > 0) set(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
			case KeyEvent.DELETE -> { if (cursor < value.length()) set(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
			case KeyEvent.LEFT -> cursor = Math.max(0, cursor - 1);
			case KeyEvent.RIGHT -> cursor = Math.min(value.length(), cursor + 1);
			case KeyEvent.HOME -> cursor = 0;
			case KeyEvent.END -> cursor = value.length();
			default -> { return false; }
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (!visible || event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
		int textX = getX() + (bordered ? 4 : 0);
		cursor = Math.clamp(Math.round((float) (event.x() - textX) / Font.ADVANCE), 0, value.length());
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (bordered) {
			graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
			graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
		}
		int textX = getX() + (bordered ? 4 : 0), textY = bordered ? getY() + (height - 8) / 2 : getY();
		int room = width - (bordered ? 8 : 0);
		// Shows the end of a value wider than the box.
		int first = 0;
		while (font.width(value.substring(first, cursor)) > room) first++;
		String shown = font.plainSubstrByWidth(value.substring(first), room);
		if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint.getString(), textX, textY, 0xFF808080, false);
		else graphics.text(font, shown, textX, textY, active ? textColor : textColorUneditable, false);
		if (isFocused()) {
			int cursorX = textX + font.width(value.substring(first, cursor));
			graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, Component.literal(getMessage().getString() + ": " + value));
	}
}
