/*
 * Wires the client mod together at startup: it loads settings, points each overlay and the terrain
 * journal at its own file or folder under the config directory's astrolabe folder, hooks territory
 * changes to view refreshes, and registers per-tick and shutdown callbacks through the Fabric
 * event API.
 */
package dev.bribeza.astrolabe;

import dev.bribeza.astrolabe.collect.PassiveCollector;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.MapHistory;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.gui.PanelState;
import dev.bribeza.astrolabe.map.ChunkGridOverlay;
import dev.bribeza.astrolabe.map.ClaimPainter;
import dev.bribeza.astrolabe.map.CoastlineOverlay;
import dev.bribeza.astrolabe.map.PoliticalOverlay;
import dev.bribeza.astrolabe.map.TerrainCorrections;
import dev.bribeza.astrolabe.map.WorldContext;
import dev.bribeza.astrolabe.map.XaeroRefresh;
import dev.bribeza.astrolabe.map.surface.SurfaceSync;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entry point: loads settings, initializes overlays and stores, and registers lifecycle hooks. */
public final class AstrolabeClient implements ClientModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("Astrolabe");

    @Override
    public void onInitializeClient() {
        MapSettings.load();
        SurfaceSync.initialize(FabricLoader.getInstance().getConfigDir().resolve("astrolabe/shared-surface"));
        CoastlineOverlay.initialize(FabricLoader.getInstance().getConfigDir().resolve("astrolabe/coastline.json"));
        PoliticalOverlay.initialize(FabricLoader.getInstance().getConfigDir().resolve("astrolabe/political.json"));
        TerrainCorrections.initialize(FabricLoader.getInstance().getConfigDir().resolve("astrolabe/terrain-journal.json"));
        // The change listener is registered before TerritoryStore.initialize, so a change
        // signalled while the store initializes already reaches refreshViews.
        TerritoryStore.onChange(AstrolabeClient::refreshViews);
        TerritoryStore.initialize();
        PassiveCollector.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(client -> WorldContext.tick());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
    }

    private static void refreshViews() {
        // Runs on every territory change: pushes the store's current contents and server into the
        // panel state, then asks the map to redraw.
        PanelState.refresh(TerritoryStore.get(), TerritoryStore.server());
        XaeroRefresh.refresh();
    }

    private static void shutdown() {
        MapHistory.stop();
        // The finally block closes the three overlays even when closing the claim flags throws;
        // that exception still propagates afterwards.
        try { ClaimPainter.closeFlags(); } finally {
            ChunkGridOverlay.close();
            CoastlineOverlay.close();
            PoliticalOverlay.close();
        }
    }
}
