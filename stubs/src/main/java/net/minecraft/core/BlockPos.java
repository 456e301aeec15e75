/* Stand-in for Minecraft's BlockPos: a block position, packed into a long as x 26 bits, z 26 bits, y 12 bits. */
package net.minecraft.core;

/**
 * A record here with no mutable subclass, unlike the game's BlockPos and its MutableBlockPos.
 */
public record BlockPos(int getX, int getY, int getZ) {
	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public long asLong() {
		return asLong(getX, getY, getZ);
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
	}

	public BlockPos immutable() {
		return this;
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(getX + dx, getY + dy, getZ + dz);
	}

	public BlockPos relative(Direction direction) {
		return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
	}

	public BlockPos below() {
		return offset(0, -1, 0);
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + getX + ", y=" + getY + ", z=" + getZ + "}";
	}

	public String toShortString() {
		return getX + ", " + getY + ", " + getZ;
	}
}
