/* Stand-in for Minecraft's ComponentSerialization: the codec between components and the JSON text format. */
package net.minecraft.network.chat;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ComponentSerialization {
	public static final Codec<Component> CODEC = new Codec<>(ComponentSerialization::toJson, ComponentSerialization::fromJson);

	private static DataResult<JsonElement> toJson(Component component) {
		if (component == null) {
			return DataResult.error(() -> "null component");
		}
		Style style = component.getStyle();
		if (style.isEmpty() && component.getSiblings().isEmpty()) {
			return DataResult.success(new JsonPrimitive(component.text()));
		}
		JsonObject json = new JsonObject();
		json.addProperty("text", component.text());
		if (style.color() != null) json.addProperty("color", style.color().serialize());
		if (style.bold() != null) json.addProperty("bold", style.bold());
		if (style.italic() != null) json.addProperty("italic", style.italic());
		if (style.underlined() != null) json.addProperty("underlined", style.underlined());
		if (style.strikethrough() != null) json.addProperty("strikethrough", style.strikethrough());
		if (style.obfuscated() != null) json.addProperty("obfuscated", style.obfuscated());
		if (!component.getSiblings().isEmpty()) {
			JsonArray extra = new JsonArray();
			for (Component sibling : component.getSiblings()) {
				extra.add(toJson(sibling).getOrThrow(IllegalStateException::new));
			}
			json.add("extra", extra);
		}
		return DataResult.success(json);
	}

	private static DataResult<Component> fromJson(JsonElement json) {
		try {
			return DataResult.success(parse(json));
		} catch (RuntimeException e) {
			return DataResult.error(() -> "not a text component: " + e.getMessage());
		}
	}

	private static Component parse(JsonElement json) {
		if (json.isJsonPrimitive()) {
			return Component.literal(json.getAsString());
		}
		if (json.isJsonArray()) {
			// Every element becomes a sibling of an empty node, while Minecraft makes the first
			// element the parent and appends the rest to it.
			MutableComponent result = Component.empty();
			for (JsonElement part : json.getAsJsonArray()) {
				result.append(parse(part));
			}
			return result;
		}
		JsonObject object = json.getAsJsonObject();
		// Only literal text, the colour and the five flags are read; other keys such as translate
		// or clickEvent are ignored, while Minecraft's codec reads them.
		MutableComponent result = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
		Style style = new Style(object.has("color") ? TextColor.parseColor(object.get("color").getAsString()) : null,
				flag(object, "bold"), flag(object, "italic"), flag(object, "underlined"), flag(object, "strikethrough"),
				flag(object, "obfuscated"));
		result.setStyle(style);
		if (object.has("extra")) {
			for (JsonElement part : object.getAsJsonArray("extra")) {
				result.append(parse(part));
			}
		}
		return result;
	}

	private static Boolean flag(JsonObject object, String name) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getKey().equals(name)) {
				return entry.getValue().getAsBoolean();
			}
		}
		return null;
	}
}
