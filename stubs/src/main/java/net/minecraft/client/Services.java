/* Stand-in for Minecraft's Services: the account services (session join, profile lookup). */
package net.minecraft.client;

import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftSessionService;

public class Services {
	private final MinecraftSessionService sessionService = new MinecraftSessionService();
	private final GameProfileRepository profileResolver = new GameProfileRepository();

	public MinecraftSessionService sessionService() {
		return sessionService;
	}

	public GameProfileRepository profileResolver() {
		return profileResolver;
	}
}
