/* Stand-in for Xaero's World Map LeafRegionTexture: one tile chunk's 64x64 map texture, its pixel buffer and the heights and biomes under it. */
package xaero.map.region.texture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import xaero.map.region.MapTileChunk;

public class LeafRegionTexture {
	public static final int SIZE = 64;
	private final MapTileChunk chunk;
	/** RGBA bytes, row by row (z), as the last buffer update or cache read left them; null before either. */
	private ByteBuffer colourBuffer;
	private final int[] heights = new int[SIZE * SIZE], topHeights = new int[SIZE * SIZE];
	@SuppressWarnings("unchecked")
	private final ResourceKey<Biome>[] biomes = new ResourceKey[SIZE * SIZE];
	private DynamicTexture texture;
	private boolean toUpload;

	public LeafRegionTexture(MapTileChunk chunk) { this.chunk = chunk; }

	/**
	 * Takes the pixels a buffer update composed in the region's result buffer. A chunk whose texture gets
	 * pixels this way has terrain, and so has its region.
	 */
	public void prepareBuffer() {
		ByteBuffer result = chunk.getInRegion().getPixelResultBuffer();
		if (colourBuffer == null) colourBuffer = ByteBuffer.allocate(SIZE * SIZE * 4);
		colourBuffer.clear();
		colourBuffer.put(result.duplicate().clear());
		colourBuffer.clear();
		chunk.setHasHadTerrain();
		chunk.getInRegion().setHasHadTerrain();
	}

	public boolean isToUpload() { return toUpload; }
	public void setToUpload(boolean toUpload) { this.toUpload = toUpload; }

	/** Copies the pixel buffer into the texture that the map draws, as an upload to the GPU would. */
	public void upload() {
		toUpload = false;
		if (colourBuffer == null) return;
		if (texture == null) texture = new DynamicTexture(() -> "xaero_world_map", SIZE, SIZE, false);
		NativeImage image = texture.getPixels();
		for (int i = 0; i < SIZE * SIZE; i++) {
			int r = colourBuffer.get(i * 4) & 255, g = colourBuffer.get(i * 4 + 1) & 255, b = colourBuffer.get(i * 4 + 2) & 255, a = colourBuffer.get(i * 4 + 3) & 255;
			image.setPixel(i % SIZE, i / SIZE, a << 24 | r << 16 | g << 8 | b);
		}
		texture.upload();
	}

	/** The uploaded texture, or null while nothing was uploaded. */
	public GpuTextureView getTextureView() { return texture == null ? null : texture.getTextureView(); }

	public boolean hasPixels() { return colourBuffer != null; }

	public void deleteTexturesAndBuffers() {
		if (texture != null) texture.close();
		texture = null;
		colourBuffer = null;
		toUpload = false;
	}

	public void putHeight(int x, int z, int height) { heights[z * SIZE + x] = height; }
	public void putTopHeight(int x, int z, int height) { topHeights[z * SIZE + x] = height; }
	public void setBiome(int x, int z, ResourceKey<Biome> biome) { biomes[z * SIZE + x] = biome; }

	/** Cache record: the RGBA pixels, heights and top heights as shorts, then the biomes through a palette. */
	public void writeCache(DataOutputStream out) throws IOException {
		out.write(colourBuffer.array(), 0, SIZE * SIZE * 4);
		for (int i = 0; i < SIZE * SIZE; i++) {
			out.writeShort(heights[i]);
			out.writeShort(topHeights[i]);
		}
		List<ResourceKey<Biome>> palette = new ArrayList<>();
		palette.add(null);
		short[] index = new short[SIZE * SIZE];
		for (int i = 0; i < SIZE * SIZE; i++) {
			int at = palette.indexOf(biomes[i]);
			if (at < 0) {
				at = palette.size();
				palette.add(biomes[i]);
			}
			index[i] = (short) at;
		}
		out.writeShort(palette.size() - 1);
		for (int i = 1; i < palette.size(); i++) out.writeUTF(palette.get(i).identifier().toString());
		for (short at : index) out.writeShort(at);
	}

	public void readCache(DataInputStream in) throws IOException {
		colourBuffer = ByteBuffer.allocate(SIZE * SIZE * 4);
		in.readFully(colourBuffer.array());
		for (int i = 0; i < SIZE * SIZE; i++) {
			heights[i] = in.readShort();
			topHeights[i] = in.readShort();
		}
		List<ResourceKey<Biome>> palette = new ArrayList<>();
		palette.add(null);
		for (int i = in.readShort(); i > 0; i--) palette.add(ResourceKey.create(Registries.BIOME, Identifier.parse(in.readUTF())));
		for (int i = 0; i < SIZE * SIZE; i++) biomes[i] = palette.get(in.readShort());
		toUpload = true;
	}
}
