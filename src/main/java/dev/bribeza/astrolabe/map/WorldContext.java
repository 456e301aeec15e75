package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.data.TerritoryStore;

import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/**
 * Tracks the current server, dimension and multiworld as reported by Xaero's
 * world map, and the dimensions in which Astrolabe's overlay is shown.
 */
public final class WorldContext {
  /**
   * The world id last passed to TerritoryStore.switchServer. It is null while drawing is not
   * allowed.
   */
  private static String serverId;
  private static final ServerAccessCache access = new ServerAccessCache();

  private static final LinkedDimensions<MapWorld, ResourceKey<Level>,
                                        MapDimension> linked =
      new LinkedDimensions<>(WorldContext::dimensionKey, MapWorld::getDimension,
                             MapDimension::getCurrentMultiworld);

  // The place the player is in, cached by the objects that make it up.
  private static MapDimension locationDimension;
  private static String locationMultiworld;
  private static ResourceKey<Level> locationKey;
  private static TerritoryStore.Link location;

  /**
   * The dimensions the overlay is shown in, replaced as a whole when it
   * changes.
   */
  private static volatile Set<ResourceKey<Level>> shown = Set.of();

  private WorldContext() {}

  /**
   * Whether Astrolabe draws anything in the world that is loaded: a level and
   * a connection exist and the server is permitted. Singleplayer additionally
   * needs the astrolabe.devSingleplayer system property.
   */
  public static boolean allowed() {
    var c = Minecraft.getInstance();
    // Without a level or a connection nothing is drawn, whatever the server access rules say.
    if (c == null || c.level == null || c.getConnection() == null) return false;
    var server = c.getCurrentServer();
    boolean singleplayer = c.hasSingleplayerServer();
    return access.permits(server == null ? null : server.ip, singleplayer,
        singleplayer && Boolean.getBoolean("astrolabe.devSingleplayer"));
  }

  /** Whether the overlay is shown in this dimension. */
  public static boolean shownIn(ResourceKey<Level> dimension) {
    return dimension != null && allowed() && shown.contains(dimension);
  }

  /**
   * Runs on the client tick: switches the stored data when the server changes,
   * passes the current location to the territory store and refreshes Xaero
   * when the shown dimensions change.
   */
  public static void tick() {
    boolean permitted = allowed();
    // While drawing is not allowed the processor is treated as absent, so the world id becomes null
    // and the stored data switches away.
    var processor = permitted ? processor() : null;
    var worldId = processor == null ? null : processor.getCurrentWorldId();
    if (!Objects.equals(serverId, worldId)) {
      serverId = worldId;
      TerritoryStore.switchServer(worldId);
    }

    var c = Minecraft.getInstance();
    var server = c == null ? null : c.getCurrentServer();
    // The server address and location are passed only while permitted. Null tells the store there
    // is no current place.
    TerritoryStore.tick(permitted && server != null ? server.ip : null,
                        permitted ? location(processor) : null);

    var world = processor == null ? null : processor.getMapWorld();
    var next = linked.get(serverId, world, TerritoryStore.links());
    // Identity comparison: linked.get is expected to return the same set instance while nothing
    // changes, so Xaero is refreshed only on a real change.
    if (shown == next) return;
    shown = next;
    XaeroRefresh.refresh();
  }

  /** The current place, or null when drawing is not allowed. */
  public static TerritoryStore.Link here() {
    return allowed() ? location(processor()) : null;
  }

  /** Whether Astrolabe's map overlay belongs to the place the player is in. */
  public static boolean shownHere() {
    var link = here();
    return link != null && TerritoryStore.links().contains(link);
  }

  /**
   * Where Xaero says the player is. Re-identified only when the dimension,
   * its identifier or its multiworld differs.
   */
  private static TerritoryStore.Link location(MapProcessor processor) {
    var world = processor == null ? null : processor.getMapWorld();
    var here = world == null ? null : world.getCurrentDimension();
    var key = here == null ? null : here.getDimId();
    var multiworld = here == null ? null : here.getCurrentMultiworld();
    // Without a dimension id or a multiworld there is no place, and the cache is cleared so the
    // next valid location builds a new Link.
    if (key == null || multiworld == null) {
      locationDimension = null;
      location = null;
      return null;
    }
    // The dimension and key are compared by identity and the multiworld by value, so the same
    // objects reuse the cached Link.
    if (here != locationDimension || key != locationKey ||
        !Objects.equals(multiworld, locationMultiworld)) {
      locationDimension = here;
      locationKey = key;
      locationMultiworld = multiworld;
      location = new TerritoryStore.Link(key.identifier().toString(),
                                          multiworld);
    }
    return location;
  }

  private static ResourceKey<Level> dimensionKey(String dimension) {
    // An unparsable dimension name gives null, not an exception.
    var id = Identifier.tryParse(dimension);
    return id == null ? null
                      : ResourceKey.create(Registries.DIMENSION, id);
  }

  private static MapProcessor processor() {
    // Any runtime failure from Xaero while its session is unavailable counts as having no
    // processor.
    try {
      var session = WorldMapSession.getCurrentSession();
      return session == null ? null : session.getMapProcessor();
    } catch (RuntimeException unavailable) {
      return null;
    }
  }
}
