/*
 * A 20x20 map button that switches the political overlay and shows its state as a two-colour
 * square. It is drawn, hit-tested and takes keys only while the map chrome is shown and the
 * overlay is available. A click with button 1 toggles the overlay through MapHooks; any other
 * button opens the Settings tab. Selection or confirmation keys toggle while it is focused, and it
 * never keeps focus after an interaction.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.map.PoliticalOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class PoliticalToggle extends AbstractWidget {
	private final MapHooks hooks;

	PoliticalToggle(MapHooks hooks) {
		// Fixed position at x 0, y 76.
		super(0, 76, 20, 20, Component.literal("Political map"));
		this.hooks = hooks;
	}

	/**
	 * Gates drawing, hit testing and key handling alike.
	 */
	private boolean shown() {
		return hooks.chromeShown() && PoliticalOverlay.available();
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		if (!shown()) return;
		boolean on = MapSettings.get().politicalMap;
		// The message is rebuilt every frame, so the tooltip and narration follow the current
		// setting.
		setMessage(Component.literal(on ? "Political map: On" : "Political map: Off"));
		BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, "",
			isHoveredOrFocused(), on);
		int primary = on ? 0xFF763E65 : 0xFF8D6782;
		int secondary = on ? 0xFFCFAB47 : 0xFFA28F58;
		// Two 5-pixel halves inside a 5-pixel inset, with a 1-pixel divider at x+9 drawn over the
		// seam.
		g.fill(getX() + 5, getY() + 5, getX() + 10, getY() + 15, primary);
		g.fill(getX() + 10, getY() + 5, getX() + 15, getY() + 15, secondary);
		g.fill(getX() + 9, getY() + 5, getX() + 10, getY() + 15, on ? 0xFF14110A : BankPalette.INK);
		if (isHoveredOrFocused()) {
			g.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mx, my);
		}
	}

	@Override
	public boolean isMouseOver(double x, double y) {
		return shown() && super.isMouseOver(x, y);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
		// isMouseOver already includes shown(), so a hidden toggle never consumes a click.
		if (!isMouseOver(event.x(), event.y())) return false;
		// Button 1 (left) toggles the overlay; any other button opens the Settings tab instead.
		if (event.button() == 1) hooks.togglePolitical();
		else hooks.openPanel(PanelState.Tab.SETTINGS);
		playButtonClickSound(Minecraft.getInstance().getSoundManager());
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Keyboard activation always toggles, matching the left-click action rather than the
		// others.
		if (!shown() || !isFocused()) return false;
		if (event.isSelection() || event.isConfirmation()) {
			hooks.togglePolitical();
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
