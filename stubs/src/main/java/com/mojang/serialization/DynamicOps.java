/* Stand-in for DataFixerUpper's DynamicOps: a serialized form that codecs write to and read from (JSON here). */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
	T fromJson(JsonElement json);

	JsonElement toJson(T value);
}
