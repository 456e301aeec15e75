/* Stand-in for Minecraft's Registry: values by id and ids by value. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> byValue = new IdentityHashMap<>();
	private final Identifier defaultId;

	/** defaultId: what getValue answers for an unknown id (null for none). */
	public Registry(Identifier defaultId) {
		this.defaultId = defaultId;
	}

	public synchronized <V extends T> V register(Identifier id, V value) {
		// A repeated id simply replaces the old value here, while Minecraft's registries throw on
		// a duplicate key.
		byId.put(id, value);
		byValue.put(value, id);
		return value;
	}

	public synchronized Identifier getKey(T value) {
		Identifier id = byValue.get(value);
		return id != null ? id : defaultId;
	}

	public synchronized boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	public synchronized T getValue(Identifier id) {
		T value = byId.get(id);
		return value != null || defaultId == null ? value : byId.get(defaultId);
	}
}
