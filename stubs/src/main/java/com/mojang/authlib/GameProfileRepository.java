/* Stand-in for authlib's profile lookup: finds profiles by name among the players this client has seen (sign-in is not modelled). */
package com.mojang.authlib;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileRepository {
	private static final Map<String, GameProfile> KNOWN = new ConcurrentHashMap<>();

	/** Makes a profile known (the client's own account and the tab list's players). */
	public static void remember(GameProfile profile) {
		KNOWN.put(profile.name().toLowerCase(Locale.ROOT), profile);
	}

	public Optional<GameProfile> fetchByName(String name) {
		return Optional.ofNullable(KNOWN.get(name.toLowerCase(Locale.ROOT)));
	}
}
