/*
 * Suppresses repeats of the same fingerprint for a key until the heartbeat interval passes; the
 * map of last emissions is guarded by the instance lock.
 */
package dev.bribeza.astrolabe.collect;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Coalesces observations without dropping first observation, change, or heartbeat. */
final class ChestShopEmissionTracker {
	private final long heartbeatMillis;
	private final Map<String, Emission> emissions = new HashMap<>();

	ChestShopEmissionTracker(Duration heartbeat) {
		heartbeatMillis = heartbeat.toMillis();
		if (heartbeatMillis <= 0) throw new IllegalArgumentException("heartbeat must be positive");
	}

	boolean shouldEmit(String key, String fingerprint, long nowMillis, String reason) {
		// Interaction and capacity reasons always emit and leave the stored entry untouched.
		return "interaction".equals(reason) || "capacity".equals(reason)
				|| shouldEmit(key, fingerprint, nowMillis);
	}

	synchronized boolean shouldEmit(String key, String fingerprint, long nowMillis) {
		Emission previous = emissions.get(key);
		// Example with a 60000 ms heartbeat: "A" at 0 emits, "A" at 30000 is suppressed without
		// moving the timestamp, "A" at 60000 emits again; a different fingerprint emits at once.
		if (previous != null && previous.state().equals(fingerprint)
				&& nowMillis - previous.timeMillis() < heartbeatMillis) return false;
		emissions.put(key, new Emission(fingerprint, nowMillis));
		return true;
	}

	synchronized long emittedAt(String key) {
		Emission emission = emissions.get(key);
		return emission == null ? -1 : emission.timeMillis();
	}

	synchronized void prune(long nowMillis) {
		// Entries this old would emit again anyway, so removing them does not change later
		// shouldEmit results.
		emissions.values().removeIf(emission -> nowMillis - emission.timeMillis() >= heartbeatMillis);
	}

	synchronized void clear() { emissions.clear(); }

	synchronized int size() { return emissions.size(); }

	synchronized void forget(String key) { emissions.remove(key); }

	private record Emission(String state, long timeMillis) { }
}
