/* Stand-in for Minecraft's Level: one dimension's blocks (top block per column, placed blocks), block entities and scoreboard. */
package net.minecraft.world.level;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

public class Level {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	/** A column nobody filled has water on top at this height. */
	public static final int DEFAULT_TOP_Y = 62;

	private final ResourceKey<Level> dimension;
	private final Scoreboard scoreboard;
	/** Column (ChunkPos.asLong(x, z) of the block column) to its top block and height. */
	private final Map<Long, Column> columns;
	private final Map<Long, BlockState> placed;
	private final Map<Long, BlockEntity> blockEntities;

	private record Column(BlockState state, int y) {
	}

	/** A level of that dimension; it holds the blocks and block entities of `same` (the same dimension seen before), if given. */
	protected Level(ResourceKey<Level> dimension, Level same, Scoreboard scoreboard) {
		this.dimension = dimension;
		this.scoreboard = scoreboard;
		this.columns = same != null ? same.columns : new ConcurrentHashMap<>();
		this.placed = same != null ? same.placed : new ConcurrentHashMap<>();
		this.blockEntities = same != null ? same.blockEntities : new ConcurrentHashMap<>();
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public Scoreboard getScoreboard() {
		return scoreboard;
	}

	/** Sets the top block of a column (the launcher's `fill`). */
	public void setTopBlock(int x, int z, BlockState state, int y) {
		columns.put(ChunkPos.asLong(x, z), new Column(state, y));
	}

	/** The top block of a column: what the map writer reads. */
	public BlockState getTopBlock(int x, int z) {
		Column column = columns.get(ChunkPos.asLong(x, z));
		return column == null ? Blocks.WATER.defaultBlockState() : column.state();
	}

	/** The height of a column's top block. */
	public int getTopY(int x, int z) {
		Column column = columns.get(ChunkPos.asLong(x, z));
		return column == null ? DEFAULT_TOP_Y : column.y();
	}

	public void setBlock(BlockPos pos, BlockState state) {
		placed.put(pos.asLong(), state);
	}

	/** A placed block; else the column's top block at its height, stone below it and air above. */
	public BlockState getBlockState(BlockPos pos) {
		BlockState state = placed.get(pos.asLong());
		if (state != null) return state;
		// Minecraft reads the block stored in the chunk, but here a position with no placed block
		// is built from its column; with an unfilled column, y 62 gives water, y 61 stone and y 63
		// air.
		int top = getTopY(pos.getX(), pos.getZ());
		if (pos.getY() == top) return getTopBlock(pos.getX(), pos.getZ());
		return pos.getY() < top ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos.asLong());
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		blockEntity.setLevel(this);
		blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
	}

	/** Every block entity of the level. */
	public Collection<BlockEntity> blockEntities() {
		return List.copyOf(blockEntities.values());
	}

	/**
	 * This returns the removed entity, whereas Minecraft's Level.removeBlockEntity returns
	 * nothing.
	 */
	public BlockEntity removeBlockEntity(BlockPos pos) {
		return blockEntities.remove(pos.asLong());
	}
}
