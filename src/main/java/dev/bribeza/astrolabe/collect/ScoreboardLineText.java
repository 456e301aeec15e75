package dev.bribeza.astrolabe.collect;

import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** The text of one sidebar line as the player sees it. */
final class ScoreboardLineText {
    private ScoreboardLineText() {}

    /** The entry's name (or its display override) with its team's prefix and suffix. */
    static String visibleName(Scoreboard scoreboard, PlayerScoreEntry entry) {
        return PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName()).getString();
    }
}
