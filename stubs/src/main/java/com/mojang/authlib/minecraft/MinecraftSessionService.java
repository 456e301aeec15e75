/* Stand-in for authlib's session service: records the session joins the client makes (no session server is contacted). */
package com.mojang.authlib.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MinecraftSessionService {
	private final List<String> joined = new CopyOnWriteArrayList<>();

	public void joinServer(UUID profileId, String accessToken, String serverId) {
		if (profileId == null || accessToken == null || accessToken.isEmpty() || serverId == null) {
			throw new IllegalArgumentException("Invalid session join");
		}
		joined.add(serverId);
	}

	/** The server ids joined so far. */
	public List<String> joinedServerIds() {
		return List.copyOf(joined);
	}
}
