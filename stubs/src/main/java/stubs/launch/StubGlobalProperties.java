/* The launcher's Mixin global property service: a plain map (Fabric Loader's host has its own). */
package stubs.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Properties live in one static ConcurrentHashMap, so all instances share them. That map rejects
 * null values, so setting null removes the key.
 */
public final class StubGlobalProperties implements IGlobalPropertyService {
	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private record Key(String name) implements IPropertyKey {
	}

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) VALUES.get(((Key) key).name());
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		if (value == null) {
			VALUES.remove(((Key) key).name());
		} else {
			VALUES.put(((Key) key).name(), value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) VALUES.getOrDefault(((Key) key).name(), defaultValue);
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = VALUES.get(((Key) key).name());
		return value == null ? defaultValue : value.toString();
	}
}
