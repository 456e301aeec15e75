/* Stand-in for Minecraft's Screen: holds its widgets in the order added, draws them, and passes mouse and key input to them and to the focused one. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	public int width, height;
	protected final Component title;
	protected final Minecraft minecraft = Minecraft.getInstance();
	protected final Font font = minecraft.font;
	private final List<AbstractWidget> children = new ArrayList<>();
	private AbstractWidget focused, pressed;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() { return title; }

	/** Sizes the screen and builds it afresh: widgets and focus are dropped, then init() adds them. */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
		children.clear();
		focused = pressed = null;
		init();
	}

	protected void init() {}

	/** Protected in the host; public here as the mod's access widener (astrolabe.accesswidener) makes it. */
	public <T extends AbstractWidget> T addRenderableWidget(T widget) {
		children.add(widget);
		return widget;
	}

	public AbstractWidget getFocused() { return focused; }

	public void setFocused(AbstractWidget widget) {
		if (focused != null && focused != widget) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	/** Called every client tick while the screen is open. */
	public void tick() {}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		for (AbstractWidget widget : List.copyOf(children)) widget.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	/** The first widget, in the order added, that takes the press gets it (and the focus, if it wants it). */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (AbstractWidget widget : List.copyOf(children)) {
			if (widget.mouseClicked(event, doubleClick)) {
				pressed = widget;
				if (widget.shouldTakeFocusAfterInteraction()) setFocused(widget);
				return true;
			}
		}
		return false;
	}

	/** Drags go to the widget that took the press. */
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return pressed != null && pressed.mouseDragged(event, dragX, dragY);
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		AbstractWidget widget = pressed;
		pressed = null;
		return widget != null && widget.mouseReleased(event);
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		for (AbstractWidget widget : List.copyOf(children))
			if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
		return false;
	}

	/** The focused widget first; then Escape closes the screen and Tab moves the focus to the next active widget. */
	public boolean keyPressed(KeyEvent event) {
		// The focused widget sees every key before Escape is checked, so a widget that takes
		// Escape keeps the screen open; Minecraft's Screen closes on Escape first, when the screen
		// allows it, and only then passes the key to the focused widget.
		if (focused != null && focused.keyPressed(event)) return true;
		if (event.isEscape()) {
			onClose();
			return true;
		}
		if (event.isCycleFocus()) {
			List<AbstractWidget> usable = children.stream().filter(widget -> widget.active && widget.visible).toList();
			if (usable.isEmpty()) return false;
			int at = usable.indexOf(focused);
			setFocused(usable.get(Math.floorMod(at + (event.hasShiftDown() ? -1 : 1), usable.size() + (at < 0 ? 1 : 0))));
			return true;
		}
		return false;
	}

	public boolean charTyped(CharacterEvent event) {
		return focused != null && focused.charTyped(event);
	}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	/** Called once when the screen stops being the open screen. */
	public void removed() {}
}
