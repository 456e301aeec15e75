/* Stand-in for authlib's session service: checks a session join is well formed; sign-in is not modelled and no session server is contacted. */
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {
	public void joinServer(UUID profileId, String accessToken, String serverId) {
		if (profileId == null || accessToken == null || accessToken.isEmpty() || serverId == null) {
			// Throws IllegalArgumentException here, where authlib's joinServer declares
			// AuthenticationException.
			throw new IllegalArgumentException("Invalid session join");
		}
	}
}
