/* Stand-in for Minecraft's User: the signed-in account (an offline-style profile id derived from the name). */
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
	private final String name;
	private final UUID profileId;
	private final String accessToken;

	public User(String name) {
		this.name = name;
		this.profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// Minecraft receives this token at sign-in; this stub derives it from the name.
		this.accessToken = UUID.nameUUIDFromBytes(("token:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	public String getName() {
		return name;
	}

	public UUID getProfileId() {
		return profileId;
	}

	public com.mojang.authlib.GameProfile profile() {
		return new com.mojang.authlib.GameProfile(profileId, name);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
