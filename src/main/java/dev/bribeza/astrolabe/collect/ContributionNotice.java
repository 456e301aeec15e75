/*
 * Shows the data-collection notice in chat at most once per marker file: showOnce asks claim
 * whether the marker is new, and only then appends a gold "[Astrolabe] " prefix and the gray TEXT
 * to the client chat.
 */
package dev.bribeza.astrolabe.collect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class ContributionNotice {
    static final String TEXT = "Astrolabe collects information from your game to make the mod better for everyone, "
            + "Share terrain and Shared map in the map gear control terrain sharing, "
            + "private messages are never collected";

    static void showOnce(Minecraft minecraft, Path marker) {
        if (!claim(marker)) return;
        minecraft.gui.hud.getChat().addClientSystemMessage(
                Component.literal("[Astrolabe] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(TEXT).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Uses the existence of the marker file as the "already shown" flag. It returns false only
     * when the marker exists. When creating the directory or file fails, it still returns true, so
     * the notice can appear again on a later run.
     */
    static boolean claim(Path marker) {
        if (Files.exists(marker)) return false;
        try {
            Files.createDirectories(marker.getParent());
            Files.createFile(marker);
        } catch (IOException ignored) {
            // The notice is still shown when the marker cannot be written.
        }
        return true;
    }

    private ContributionNotice() {}
}
