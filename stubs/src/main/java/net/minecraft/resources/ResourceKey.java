/* Stand-in for Minecraft's ResourceKey: an id within a registry (e.g. a dimension or a biome). */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
	public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) {
		return new ResourceKey<>(registry.identifier(), id);
	}

	/** The key that names a registry itself. */
	public static <T> ResourceKey<T> createRegistryKey(Identifier id) {
		return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
