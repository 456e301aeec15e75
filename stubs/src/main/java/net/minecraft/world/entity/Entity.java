/* Stand-in for Minecraft's Entity: a position and an id. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class Entity {
	private final UUID uuid;
	private double x, y, z;

	public Entity(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUUID() {
		return uuid;
	}

	public double getX() { return x; }

	public double getZ() { return z; }

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(x, y, z);
	}

	public ChunkPos chunkPosition() {
		return new ChunkPos(blockPosition());
	}

	/** The launcher has no sneak key. */
	public boolean isShiftKeyDown() {
		return false;
	}
}
