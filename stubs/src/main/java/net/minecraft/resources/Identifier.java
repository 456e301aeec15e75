/* Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:stone. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	public Identifier {
		if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + namespace + ":" + path);
		}
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return new Identifier("minecraft", path);
	}

	/** Parses "namespace:path" (namespace minecraft when left out); throws when it is not valid. */
	public static Identifier parse(String text) {
		int colon = text.indexOf(':');
		// A leading colon leaves an empty namespace, which throws here, while Minecraft reads
		// ":stone" as minecraft:stone.
		return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
	}

	/** Like parse, but null when the text is not a valid identifier. */
	public static Identifier tryParse(String text) {
		try {
			return text == null ? null : parse(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean valid(String part, String pattern) {
		return part != null && !part.isEmpty() && part.matches(pattern);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
