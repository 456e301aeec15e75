/*
 * Tests the static PanelState navigation: showing claims and nations records a back history, back
 * restores earlier views down to the tab, and a map click starts the history over. The state is
 * global, so each test resets it, opens the Claims tab and collapses the panel first.
 */
package dev.bribeza.astrolabe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PanelStateTest {
    @BeforeEach
    void reset() {
        PanelState.reset();
        PanelState.open(PanelState.Tab.CLAIMS);
        PanelState.expanded = false;
    }

    @Test
    void backStepsThroughVisitedObjectsAndSkipsRepeats() {
        PanelState.showClaim(2);
        // The repeated showClaim(2) adds no second history entry, so one back reaches claim 2 and
        // the next reaches the Claims tab.
        PanelState.showClaim(2);
        PanelState.showNation(1);
        assertEquals(PanelState.InfoKind.NATION, PanelState.infoKind);

        PanelState.back();
        assertEquals(PanelState.Tab.INFO, PanelState.tab);
        assertEquals(PanelState.InfoKind.CLAIM, PanelState.infoKind);
        assertEquals(2, PanelState.infoClaim);
        PanelState.back();
        assertEquals(PanelState.Tab.CLAIMS, PanelState.tab);
        assertFalse(PanelState.canGoBack());
    }

    @Test
    void aMapClickStartsAFreshHistoryAndKeepsOnlyAShownDossierSection() {
        PanelState.showClaim(1);
        PanelState.section = PanelState.Section.RELATED;
        PanelState.expanded = true;

        PanelState.showClaimFromMap(3, true);
        assertEquals(3, PanelState.infoClaim);
        assertTrue(PanelState.expanded);
        assertEquals(PanelState.Section.RELATED, PanelState.section);
        assertFalse(PanelState.canGoBack());

        // A map click with false collapses the panel and returns the section to SUMMARY.
        PanelState.showClaimFromMap(4, false);
        assertFalse(PanelState.expanded);
        assertEquals(PanelState.Section.SUMMARY, PanelState.section);
    }
}
