/*
 * Exposes private fields of Xaero's GuiMap through Mixin-generated getters and one setter.
 * Overlays and hooks use them to read the camera position, zoom scale, hovered block and open
 * menus, and to move the camera. remap = false because the target belongs to another mod, so its
 * names need no mapping.
 */
package dev.bribeza.astrolabe.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.element.HoveredMapElementHolder;
import xaero.map.gui.GuiCaveModeOptions;
import xaero.map.gui.GuiMap;
import xaero.map.gui.GuiMapSwitching;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

@Mixin(value = GuiMap.class, remap = false)
public interface GuiMapAccessor {
  @Accessor("mouseBlockPosX")
  int astrolabe$mouseBlockX();

  @Accessor("mouseBlockPosZ")
  int astrolabe$mouseBlockZ();

  @Accessor("cameraX")
  double astrolabe$cameraX();

  @Accessor("cameraZ")
  double astrolabe$cameraZ();

  @Accessor("scale")
  double astrolabe$scale();

  @Accessor("mouseBlockDim")
  ResourceKey<Level> astrolabe$mouseBlockDim();

  @Accessor("viewed")
  HoveredMapElementHolder<?, ?> astrolabe$viewed();

  @Accessor("rightClickMenu")
  GuiRightClickMenu astrolabe$rightClickMenu();

  @Accessor("hopMenu")
  boolean astrolabe$hopMenu();

  @Accessor("caveModeOptions")
  GuiCaveModeOptions astrolabe$caveModeOptions();

  @Accessor("mapSwitchingGui")
  GuiMapSwitching astrolabe$mapSwitching();

  @Accessor("cameraDestination")
  void astrolabe$setCameraDestination(int[] destination);

  /**
   * This accessor targets a static field. Mixin replaces the body when it applies, so the
   * AssertionError runs only if the accessor was never bound.
   */
  @Accessor("attachedCamera")
  static void astrolabe$setAttachedCamera(boolean attached) {
    throw new AssertionError("Mixin must bind Xaero's camera accessor");
  }
}
