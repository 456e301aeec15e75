/*
 * Draws a two-line panel on the map screen that switches a faster map-cell download mode on and
 * off through SurfaceSync. Whether it appears is recomputed from live state by shown() on every
 * frame, hover test and key press, so nothing is cached between frames. The render pass writes
 * that result into active, builds the label from the current download status, and sets the message
 * that narration reads.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.MapHistory;
import dev.bribeza.astrolabe.map.surface.SurfaceDownloadPolicy;
import dev.bribeza.astrolabe.map.surface.SurfaceSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SurfaceDownloadButton extends AbstractWidget {
    private final MapHooks hooks;

    SurfaceDownloadButton(MapHooks hooks, int screenWidth) {
        // Width follows the screen minus 64 and is clamped to 96..260: a 200-wide screen gives
        // 136, a 1000-wide screen 260, and a 100-wide screen 96.
        super(32, 54, Math.min(260, Math.max(96, screenWidth - 64)), 36,
                Component.literal("Boost map downloads"));
        this.hooks = hooks;
        // Starts inactive until the first render pass has evaluated shown().
        active = false;
    }

    private boolean shown() {
        SurfaceDownloadPolicy.Status status = SurfaceSync.downloadStatus();
        // The boost must be available or already running, so the same button can also be used to
        // stop an active boost.
        return hooks.chromeShown() && !hooks.expandedShown()
                && !MapHistory.opened()
                && MapSettings.get().sharedMap
                && status.enabled()
                && (status.canBoost() || status.boosted());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        active = shown();
        if (!active) {
            // Dropping focus while hidden keeps a stale keyboard focus from reappearing when the
            // panel comes back.
            setFocused(false);
            return;
        }
        SurfaceDownloadPolicy.Status status = SurfaceSync.downloadStatus();
        Font font = Minecraft.getInstance().font;
        String action = status.boosted() ? "Stop download boost" : "Boost downloads: 16 to 60";
        String detail = status.paused() ? "Downloads paused" : status.pending() + " map cells queued / nearest first";
        // The message joins both lines so narration announces the same text that is drawn.
        setMessage(Component.literal(action + ", " + detail));
        BankSkin.panel(g, getX(), getY(), width, height);
        if (isHoveredOrFocused()) g.outline(getX(), getY(), width, height, BankPalette.GOLD);
        g.text(font, BankSkin.clip(font, action, width - 12), getX() + 6, getY() + 6, BankPalette.GOLD_BRIGHT, false);
        g.text(font, BankSkin.clip(font, detail, width - 12), getX() + 6, getY() + 22,
                BankPalette.MUTED, false);
        if (isHoveredOrFocused()) {
            g.setTooltipForNextFrame(font, font.split(
                    Component.literal(status.boosted()
                            ? "Boost ends when the queue finishes or you disconnect"
                            : "Download up to 60 map cells at a time instead of 16, uses more bandwidth"),
                    240), mx, my);
        }
    }

    private void activate() {
        // The current status decides the direction, so repeated activations alternate between
        // starting and stopping the boost.
        if (SurfaceSync.downloadStatus().boosted()) SurfaceSync.stopDownloadBoost();
        else SurfaceSync.boostDownloads();
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        // A hidden button reports no hover, so the screen never routes clicks or tooltips to it.
        return shown() && super.isMouseOver(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (!isMouseOver(event.x(), event.y())) return false;
        if (event.button() == 1) {
            activate();
            playButtonClickSound(Minecraft.getInstance().getSoundManager());
        }
        // Any click over the visible button is consumed, including buttons that do not toggle it.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!shown() || !isFocused() || !(event.isSelection() || event.isConfirmation())) return false;
        activate();
        return true;
    }

    @Override
    public boolean shouldTakeFocusAfterInteraction() {
        // The button does not keep focus after a click, so only keyboard navigation can focus it.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
