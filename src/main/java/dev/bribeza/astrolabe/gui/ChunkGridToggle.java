/*
 * Switches the chunk grid setting through hooks and draws it as a 20-pixel icon button. While the
 * chrome is hidden, the button draws nothing and ignores mouse and key input. The on state uses
 * the primary gold style with a dark icon.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/// Small map chrome button that switches the chunk grid overlay.
final class ChunkGridToggle extends AbstractWidget {
    private final MapHooks hooks;

    ChunkGridToggle(MapHooks hooks) {
        super(0, 32, 20, 20, Component.literal("Chunks"));
        this.hooks = hooks;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The button is only drawn while the map chrome is shown.
        if (!hooks.chromeShown()) return;
        boolean enabled = MapSettings.get().chunkOverlay;
        // The message is rebuilt each frame, so the tooltip and the narration show the current
        // state.
        setMessage(Component.literal(enabled ? "Chunks: On" : "Chunks: Off"));
        BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, "",
                isHoveredOrFocused(), enabled);
        int color = enabled ? 0xFF14110A : BankPalette.INK;
        // Draws three vertical and three horizontal lines at offsets 5, 10 and 15, each spanning
        // pixels 5 to 15, forming a small grid.
        for (int i = 0; i < 3; i++) {
            int offset = 5 + i * 5;
            g.fill(getX() + offset, getY() + 5, getX() + offset + 1, getY() + 16, color);
            g.fill(getX() + 5, getY() + offset, getX() + 16, getY() + offset + 1, color);
        }
        if (isHoveredOrFocused()) g.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mx, my);
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return hooks.chromeShown() && super.isMouseOver(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Only button 1 toggles; other buttons over the widget are consumed without effect.
        if (event.button() == 1) {
            hooks.toggleChunks();
            playButtonClickSound(Minecraft.getInstance().getSoundManager());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys toggle only while the widget is focused and the chrome is shown, and only on a
        // selection or confirmation key.
        if (!hooks.chromeShown() || !isFocused()
                || !(event.isSelection() || event.isConfirmation())) return false;
        hooks.toggleChunks();
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
