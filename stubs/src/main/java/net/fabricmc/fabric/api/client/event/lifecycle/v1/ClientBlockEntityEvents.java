/* Stand-in for Fabric API's ClientBlockEntityEvents: block entities loading into and unloading from the client level. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientBlockEntityEvents {
	public static final Event<Load> BLOCK_ENTITY_LOAD = new Event<>(listeners -> (blockEntity, level) -> {
		for (Load listener : listeners) {
			listener.onLoad(blockEntity, level);
		}
	});
	public static final Event<Unload> BLOCK_ENTITY_UNLOAD = new Event<>(listeners -> (blockEntity, level) -> {
		for (Unload listener : listeners) {
			listener.onUnload(blockEntity, level);
		}
	});

	private ClientBlockEntityEvents() {
	}

	@FunctionalInterface
	public interface Load {
		void onLoad(BlockEntity blockEntity, ClientLevel level);
	}

	@FunctionalInterface
	public interface Unload {
		void onUnload(BlockEntity blockEntity, ClientLevel level);
	}
}
