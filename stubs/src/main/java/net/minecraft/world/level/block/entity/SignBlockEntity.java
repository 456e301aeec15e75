/* Stand-in for Minecraft's SignBlockEntity: a sign's front and back text. */
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
	private SignText front = new SignText(List.of());
	private SignText back = new SignText(List.of());

	public SignBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}

	public SignText getText(SignTextSlot slot) {
		return slot == SignTextSlot.FRONT ? front : back;
	}

	public void setText(SignTextSlot slot, SignText text) {
		if (slot == SignTextSlot.FRONT) front = text;
		else back = text;
	}

	/** Signs the launcher places are not waxed. */
	public boolean isWaxed() {
		// Always false here, whereas Minecraft's sign keeps a waxed flag.
		return false;
	}

	/** The front when the player stands on the side the sign faces (a standing sign is taken to face north). */
	public SignTextSlot getSlotPlayerIsFacing(Player player) {
		BlockState state = getBlockState();
		// Minecraft turns a standing sign by its rotation property instead of taking it to face
		// north.
		Direction facing = state.hasProperty(WallSignBlock.FACING) ? state.getValue(WallSignBlock.FACING) : Direction.NORTH;
		double dx = player.getX() - (getBlockPos().getX() + 0.5);
		double dz = player.getZ() - (getBlockPos().getZ() + 0.5);
		return dx * facing.getStepX() + dz * facing.getStepZ() >= 0 ? SignTextSlot.FRONT : SignTextSlot.BACK;
	}
}
