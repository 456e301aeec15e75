/* Stand-in for Fabric API's ClientLifecycleEvents: the client stopping. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Fabric API also has CLIENT_STARTED; this stub has only CLIENT_STOPPING.
 */
public final class ClientLifecycleEvents {
	public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client -> {
		for (ClientStopping listener : listeners) {
			listener.onClientStopping(client);
		}
	});

	private ClientLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ClientStopping {
		void onClientStopping(Minecraft client);
	}
}
