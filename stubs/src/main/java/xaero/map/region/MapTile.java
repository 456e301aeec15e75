/* Stand-in for Xaero's World Map MapTile: the 16x16 map pixels of one chunk, and their record in a region file. */
package xaero.map.region;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class MapTile {
	private final int chunkX, chunkZ;
	private final MapBlock[][] blocks = new MapBlock[16][16];
	private boolean loaded, writtenOnce;
	private int writtenCaveStart = Integer.MAX_VALUE, writtenCaveDepth;
	private int worldInterpretationVersion;

	/** The tile's place: { dimension (may be null), chunk x, chunk z }. */
	public MapTile(Object... place) {
		this.chunkX = (Integer) place[1];
		this.chunkZ = (Integer) place[2];
	}

	public int getChunkX() { return chunkX; }
	public int getChunkZ() { return chunkZ; }
	public MapBlock getBlock(int x, int z) { return blocks[x][z]; }
	public void setBlock(int x, int z, MapBlock block) { blocks[x][z] = block; }
	/** Whether the pixels are in memory (a tile chunk read from a texture cache alone has none). */
	public boolean isLoaded() { return loaded; }
	public void setLoaded(boolean loaded) { this.loaded = loaded; }
	public void setWrittenOnce(boolean writtenOnce) { this.writtenOnce = writtenOnce; }

	/** The cave layer the tile was written for: Integer.MAX_VALUE is the surface. */
	public void setWrittenCave(int start, int depth) {
		writtenCaveStart = start;
		writtenCaveDepth = depth;
	}

	public int getWrittenCaveStart() { return writtenCaveStart; }
	public void setWorldInterpretationVersion(int version) { worldInterpretationVersion = version; }

	/**
	 * Region file record: the slot in the region (x, z: 0..31), the written cave start and depth, a table of the block
	 * and biome ids used (entry 0 is "", for none), then the 16x16 pixels (x, then z), ids as table indexes: block,
	 * height, top height, biome, light, glowing, grass, vertical and diagonal slope, and the overlays (count, then
	 * block, light, glowing, opacity each).
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(Math.floorMod(chunkX, 32));
		out.writeByte(Math.floorMod(chunkZ, 32));
		out.writeInt(writtenCaveStart);
		out.writeInt(writtenCaveDepth);
		List<String> table = new ArrayList<>(List.of(""));
		for (MapBlock[] row : blocks)
			for (MapBlock block : row) {
				if (block == null || block.getState() == null) continue;
				index(table, id(block.getState()));
				if (block.getBiome() != null) index(table, block.getBiome().identifier().toString());
				if (block.getOverlays() != null) for (Overlay overlay : block.getOverlays()) index(table, id(overlay.getState()));
			}
		out.writeShort(table.size());
		for (String id : table) out.writeUTF(id);
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				MapBlock block = blocks[x][z];
				boolean known = block != null && block.getState() != null;
				out.writeShort(known ? table.indexOf(id(block.getState())) : 0);
				out.writeShort(known ? block.getHeight() : 0);
				out.writeShort(known ? block.getTopHeight() : 0);
				out.writeShort(known && block.getBiome() != null ? table.indexOf(block.getBiome().identifier().toString()) : 0);
				out.writeByte(known ? block.light : 0);
				out.writeBoolean(known && block.glowing);
				out.writeBoolean(!known || block.isGrass());
				out.writeByte(known ? block.getVerticalSlope() : 0);
				out.writeByte(known ? block.getDiagonalSlope() : 0);
				List<Overlay> overlays = known && block.getOverlays() != null ? block.getOverlays() : List.of();
				out.writeByte(overlays.size());
				for (Overlay overlay : overlays) {
					out.writeShort(table.indexOf(id(overlay.getState())));
					out.writeByte(overlay.light);
					out.writeBoolean(overlay.glowing);
					out.writeInt(overlay.getOpacity());
				}
			}
		}
	}

	/** Reads a record that write made, after its slot; chunkX and chunkZ place the tile in the world. */
	public static MapTile read(DataInputStream in, Registry<Block> blocks, int chunkX, int chunkZ) throws IOException {
		MapTile tile = new MapTile(null, chunkX, chunkZ);
		tile.setWrittenCave(in.readInt(), in.readInt());
		String[] table = new String[in.readShort()];
		BlockState[] states = new BlockState[table.length];
		@SuppressWarnings("unchecked")
		ResourceKey<Biome>[] biomes = new ResourceKey[table.length];
		for (int i = 0; i < table.length; i++) {
			table[i] = in.readUTF();
			Identifier id = table[i].isEmpty() ? null : Identifier.parse(table[i]);
			states[i] = id == null || !blocks.containsKey(id) ? null : blocks.getValue(id).defaultBlockState();
			biomes[i] = id == null ? null : ResourceKey.create(Registries.BIOME, id);
		}
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				MapBlock block = new MapBlock();
				BlockState state = states[in.readShort()];
				int height = in.readShort(), topHeight = in.readShort();
				block.write(state, height, topHeight, biomes[in.readShort()], in.readByte(), in.readBoolean(), in.readBoolean());
				block.setVerticalSlope(in.readByte());
				block.setDiagonalSlope(in.readByte());
				block.setSlopeUnknown(false);
				for (int n = in.readByte(); n > 0; n--) {
					Overlay overlay = new Overlay(states[in.readShort()], in.readByte(), in.readBoolean());
					overlay.increaseOpacity(in.readInt());
					block.addOverlay(overlay);
				}
				tile.blocks[x][z] = block;
			}
		}
		tile.setWrittenOnce(true);
		tile.setLoaded(true);
		return tile;
	}

	private static void index(List<String> table, String id) {
		if (!table.contains(id)) table.add(id);
	}

	private static String id(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }
}
