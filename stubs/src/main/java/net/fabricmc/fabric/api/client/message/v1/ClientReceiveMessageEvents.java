/* Stand-in for Fabric API's ClientReceiveMessageEvents: system (game) messages and player chat received. */
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
	public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> {
		for (Game listener : listeners) {
			listener.onReceiveGameMessage(message, overlay);
		}
	});
	public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signed, sender, params, timestamp) -> {
		for (Chat listener : listeners) {
			listener.onReceiveChatMessage(message, signed, sender, params, timestamp);
		}
	});

	private ClientReceiveMessageEvents() {
	}

	@FunctionalInterface
	public interface Game {
		void onReceiveGameMessage(Component message, boolean overlay);
	}

	/** The signed message and chat type parameters are not modelled by the stand-in (null). */
	@FunctionalInterface
	public interface Chat {
		void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params,
				Instant receptionTimestamp);
	}
}
