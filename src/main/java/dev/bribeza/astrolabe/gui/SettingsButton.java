/*
 * A 20x20 gear button near the top of the map that opens the Settings tab through MapHooks. Each
 * frame it becomes inactive and drops focus while the chrome is hidden, and it is drawn as
 * selected while the expanded panel is on the Settings tab. A click over it is always consumed,
 * but only button 1 opens Settings; selection or confirmation keys open it when focused.
 */
package dev.bribeza.astrolabe.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SettingsButton extends AbstractWidget {
	/**
	 * A 12x12 bitmap; each '1' becomes a one-pixel fill.
	 */
	private static final String[] GEAR = {
			"000011110000", "000011110000", "011111111110", "011100001110",
			"111000000111", "111000000111", "111000000111", "111000000111",
			"011100001110", "011111111110", "000011110000", "000011110000"
	};
	private final MapHooks hooks;

	SettingsButton(MapHooks hooks, int x) {
		super(x, 8, 20, 20, Component.literal("Astrolabe settings"));
		this.hooks = hooks;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		// Recomputed every frame; clearing focus while hidden keeps key presses from reaching a
		// button that is not drawn.
		active = hooks.chromeShown();
		if (!active) {
			setFocused(false);
			return;
		}
		boolean selected = hooks.expandedShown() && PanelState.tab == PanelState.Tab.SETTINGS;
		BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, "",
			isHoveredOrFocused(), selected);
		int color = selected ? 0xFF14110A : BankPalette.GOLD_BRIGHT;
		for (int y = 0; y < GEAR.length; y++) {
			for (int x = 0; x < GEAR[y].length(); x++) {
				if (GEAR[y].charAt(x) == '1') {
					// The 4-pixel offset centres the 12-pixel gear in the 20-pixel button: 4 + 12
					// + 4 = 20.
					g.fill(getX() + 4 + x, getY() + 4 + y, getX() + 5 + x, getY() + 5 + y, color);
				}
			}
		}
		if (isHoveredOrFocused()) {
			g.setTooltipForNextFrame(Minecraft.getInstance().font,
				Component.literal("Astrolabe settings"), mx, my);
		}
	}

	private void open() {
		hooks.openPanel(PanelState.Tab.SETTINGS);
	}

	@Override
	public boolean isMouseOver(double x, double y) {
		return hooks.chromeShown() && super.isMouseOver(x, y);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
		if (!isMouseOver(event.x(), event.y())) return false;
		// Only button 1 (left) opens settings, yet any click over the button is consumed.
		if (event.button() == 1) {
			open();
			playButtonClickSound(Minecraft.getInstance().getSoundManager());
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!hooks.chromeShown() || !isFocused()) return false;
		if (event.isSelection() || event.isConfirmation()) {
			open();
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldTakeFocusAfterInteraction() {
		return false;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		defaultButtonNarrationText(out);
	}
}
