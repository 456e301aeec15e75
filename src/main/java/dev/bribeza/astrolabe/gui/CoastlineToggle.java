/*
 * Switches the land outline setting through hooks as a 20-pixel icon button. It is shown only
 * while the chrome is visible and the coastline overlay reports that it is available. When hidden,
 * it draws nothing, fails hit testing and ignores keys.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.map.CoastlineOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/// Small map chrome button that switches the land outline; shown only when the outline is available.
final class CoastlineToggle extends AbstractWidget {
    private final MapHooks hooks;

    CoastlineToggle(MapHooks hooks) {
        super(0, 54, 20, 20, Component.literal("Land outline"));
        this.hooks = hooks;
    }

    /**
     * Both conditions are checked on every call, so the button appears or disappears as soon as
     * overlay availability changes.
     */
    private boolean shown() { return hooks.chromeShown() && CoastlineOverlay.available(); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (!shown()) return;
        boolean on = MapSettings.get().landOutline;
        setMessage(Component.literal(on ? "Land outline: On" : "Land outline: Off"));
        BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, "",
                isHoveredOrFocused(), on);
        int color = on ? 0xFF14110A : BankPalette.INK;
        for (int i = 0; i < 11; i++) {
            int x = getX() + 5 + i;
            // Eleven 2-pixel dots step down left to right: dots 0 to 3 sit at offset 0, dots 4 to
            // 6 at offset 5 and dots 7 to 10 at offset 8, forming a stepped line.
            int y = getY() + 6 + (i < 4 ? 0 : i < 7 ? 5 : 8);
            g.fill(x, y, x + 2, y + 2, color);
        }
        if (isHoveredOrFocused()) g.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mx, my);
    }

    @Override public boolean isMouseOver(double x, double y) { return shown() && super.isMouseOver(x, y); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Only button 1 toggles and plays the click sound; other buttons over the shown widget are
        // consumed.
        if (event.button() == 1) {
            hooks.toggleCoastline();
            playButtonClickSound(Minecraft.getInstance().getSoundManager());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Needs focus and a selection or confirmation key, and toggles without a click sound.
        if (!shown() || !isFocused() || !(event.isSelection() || event.isConfirmation())) return false;
        hooks.toggleCoastline();
        return true;
    }

    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }
    @Override protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
}
