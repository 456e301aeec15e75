/* Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a message, hover and focus, that draws itself and takes mouse and key input. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
	private int x, y;
	protected int width, height;
	public boolean active = true;
	public boolean visible = true;
	protected boolean isHovered;
	private boolean focused;
	private Component message;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getRight() { return x + width; }
	public int getBottom() { return y + height; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
	public void setPosition(int x, int y) { this.x = x; this.y = y; }
	public Component getMessage() { return message; }
	public void setMessage(Component message) { this.message = message; }
	public boolean isFocused() { return focused; }
	public void setFocused(boolean focused) { this.focused = focused; }
	public boolean isHoveredOrFocused() { return isHovered || focused; }

	/** Draws the widget when visible, after noting whether the pointer is over it. */
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (!visible) return;
		isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
		extractWidgetRenderState(graphics, mouseX, mouseY, delta);
	}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

	public boolean isMouseOver(double mouseX, double mouseY) {
		return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/** A left press (button 1) over an active widget clicks it. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (!active || !visible || event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
		onClick(event, doubleClick);
		return true;
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

	public boolean mouseReleased(MouseButtonEvent event) { return false; }

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

	public boolean keyPressed(KeyEvent event) { return false; }

	public boolean charTyped(CharacterEvent event) { return false; }

	/** Whether a click that this widget took moves the screen's focus to it. */
	public boolean shouldTakeFocusAfterInteraction() { return true; }

	public void updateNarration(NarrationElementOutput output) { updateWidgetNarration(output); }

	protected abstract void updateWidgetNarration(NarrationElementOutput output);

	protected void defaultButtonNarrationText(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, message);
		// The usage text is a fixed English literal here, while Minecraft uses translatable keys
		// that follow the game language.
		if (active) output.add(NarratedElementType.USAGE, Component.literal(focused ? "Press Enter to activate" : "Click to activate"));
	}

	public static void playButtonClickSound(SoundManager sounds) {
		sounds.play("ui.button.click");
	}
}
