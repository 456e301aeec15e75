/* Stand-in for Xaero's World Map MapBlock: the top block of one column as the map writer saw it. */
package xaero.map.region;

import java.util.ArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class MapBlock extends MapPixel {
	private int height, topHeight;
	private ResourceKey<Biome> biome;
	/** A fresh block has no state, height 0, no biome and the grass flag set. */
	private boolean grass = true;
	private byte verticalSlope, diagonalSlope;
	private boolean slopeUnknown = true;
	private ArrayList<Overlay> overlays;

	/** Sets the pixel: its block, its height and the height of its top (overlay) block, biome, light, glow and grass tint. */
	public void write(BlockState state, int height, int topHeight, ResourceKey<Biome> biome, byte light, boolean glowing, boolean grass) {
		this.state = state;
		this.height = height;
		this.topHeight = topHeight;
		this.biome = biome;
		this.light = light;
		this.glowing = glowing;
		this.grass = grass;
		this.overlays = null;
		this.slopeUnknown = true;
	}

	public int getHeight() { return height; }
	public int getTopHeight() { return topHeight; }
	public ResourceKey<Biome> getBiome() { return biome; }
	public boolean isGrass() { return grass; }
	public byte getVerticalSlope() { return verticalSlope; }
	public byte getDiagonalSlope() { return diagonalSlope; }
	public void setVerticalSlope(byte slope) { verticalSlope = slope; }
	public void setDiagonalSlope(byte slope) { diagonalSlope = slope; }
	public void setSlopeUnknown(boolean unknown) { slopeUnknown = unknown; }
	public ArrayList<Overlay> getOverlays() { return overlays; }

	public void addOverlay(Overlay overlay) {
		if (overlays == null) overlays = new ArrayList<>();
		overlays.add(overlay);
	}

	public int getNumberOfOverlays() { return overlays == null ? 0 : overlays.size(); }
}
