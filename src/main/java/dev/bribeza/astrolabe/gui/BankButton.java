/*
 * Draws a plain 18-pixel-high skinned button and runs its action on a mouse click or on a
 * selection or confirmation key.
 */
package dev.bribeza.astrolabe.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class BankButton extends AbstractWidget {
    private final Runnable action;

    BankButton(int x, int y, int width, String label, Runnable action) {
        super(x, y, width, 18, Component.literal(label));
        this.action = action;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height,
                getMessage().getString(), isHoveredOrFocused(), false);
    }

    /**
     * The click sound for mouse input comes from the AbstractWidget click path, while keyPressed
     * plays it itself.
     */
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { action.run(); }
    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // An inactive button, or any key other than selection or confirmation, lets the event pass
        // on by returning false.
        if (!active || !(event.isSelection() || event.isConfirmation())) return false;
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        action.run();
        return true;
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
