/* Stand-in for DataFixerUpper's Codec: encodes values to and decodes them from a DynamicOps form through JSON. */
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonElement;

public final class Codec<A> {
	private final Function<A, DataResult<JsonElement>> encoder;
	private final Function<JsonElement, DataResult<A>> decoder;

	public Codec(Function<A, DataResult<JsonElement>> encoder, Function<JsonElement, DataResult<A>> decoder) {
		this.encoder = encoder;
		this.decoder = decoder;
	}

	public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return encoder.apply(input).map(ops::fromJson);
	}

	public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return decoder.apply(ops.toJson(input));
	}
}
