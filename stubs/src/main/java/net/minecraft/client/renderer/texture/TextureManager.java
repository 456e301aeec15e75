/* Stand-in for Minecraft's TextureManager: textures registered by id, so GUI blits of that id draw their pixels. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

	public void register(Identifier id, DynamicTexture texture) {
		DynamicTexture old = textures.put(id, texture);
		if (old != null && old != texture) old.close();
	}

	public void release(Identifier id) {
		DynamicTexture old = textures.remove(id);
		if (old != null) old.close();
	}

	/** The registered texture, or null. */
	public DynamicTexture get(Identifier id) { return textures.get(id); }
}
