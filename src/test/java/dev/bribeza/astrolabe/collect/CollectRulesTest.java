/*
 * Checks four input rules: the server host filter, reading a claim from a title and lines,
 * resolving a shop item name, and the upload switch in the collection config.
 */
package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CollectRulesTest {
    @Test
    void serverScopeNormalizesHostsAndAllowsOnlyTheNamedDomain() {
        // Hosts are trimmed, lower-cased and stripped of a port and trailing dot; an IPv6 literal
        // keeps its brackets.
        assertEquals(Optional.of("play.stoneworks.gg"), ServerScope.normalize(" Play.StoneWorks.GG:25565 "));
        assertEquals(Optional.of("play.stoneworks.gg"), ServerScope.normalize("play.stoneworks.gg."));
        assertEquals(Optional.of("[::1]"), ServerScope.normalize("[::1]:25565"));
        for (String bad : new String[] {null, "", "  ", "a b", "host:port", "play.stoneworks.gg/x", "user@play.stoneworks.gg"})
            assertEquals(Optional.empty(), ServerScope.normalize(bad), bad);
        // Subdomains of the named domain pass even with a port; hosts that only end or start with
        // similar text do not.
        assertTrue(ServerScope.isAllowed("eu.stoneworks.gg:25565"));
        assertFalse(ServerScope.isAllowed("stoneworks.gg.evil.example"));
        assertFalse(ServerScope.isAllowed("notstoneworks.gg"));
        assertFalse(ServerScope.isAllowed(null));
    }

    @Test
    void claimContextComesFromTheNationAndLandLinesOnly() {
        // Formatting codes are stripped; unrelated lines are ignored, and the raw text lists the
        // nation line before the land line whatever their order.
        ClaimContext claim = ClaimContextParser.parse("\u00a76Stoneworks",
                List.of("Balance: 5", "\u00a77» Land: \u00a7fCamelot", "12:00", "\u2022 Nation: Avalon")).orElseThrow();
        assertEquals(new ClaimContext("Avalon", "Camelot", "\u2022 Nation: Avalon\n» Land: Camelot", "Stoneworks"), claim);
        assertEquals(Optional.empty(), ClaimContextParser.parse("Stoneworks", List.of("Balance: 5", "12:00")));
    }

    @Test
    void shopItemLineResolvesToItsItemIdAlsoWithAnItemCode() {
        assertEquals(Optional.of("minecraft:oak_log"), ShopItemResolver.resolve("Oak Log"));
        // Text after # is dropped before lookup.
        assertEquals(Optional.of("minecraft:diamond_sword"), ShopItemResolver.resolve("Diamond Sword#1a"));
        assertEquals(Optional.empty(), ShopItemResolver.resolve("Not An Item"));
    }

    @Test
    void collectionConfigAllowsUploadsOnlyWhenEnabledForThisVersion() {
        // The minimum is compared with the leading numeric version, so a build suffix is ignored
        // and a non-numeric version fails. Without a minimum any version passes, a non-boolean
        // flag disables uploads and a non-object document throws.
        CollectionConfig.Config config = CollectionConfig.Config.parse("{\"uploads_enabled\":true,\"minimum_version\":\"1.10\"}");
        assertTrue(config.allowsUploads("1.10.0+mc1.21"));
        assertFalse(config.allowsUploads("1.9.9"));
        assertFalse(config.allowsUploads("dev"));
        assertTrue(CollectionConfig.Config.parse("{\"uploads_enabled\":true}").allowsUploads("dev"));
        assertFalse(CollectionConfig.Config.parse("{\"uploads_enabled\":\"yes\"}").allowsUploads("1.1.5"));
        assertThrows(RuntimeException.class, () -> CollectionConfig.Config.parse("[]"));
    }
}
