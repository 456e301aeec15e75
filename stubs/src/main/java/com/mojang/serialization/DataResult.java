/* Stand-in for DataFixerUpper's DataResult: a value or an error message. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	/**
	 * Unlike DataFixerUpper's DataResult, an error here never carries a partial result.
	 */
	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public Optional<R> result() {
		return error == null ? Optional.ofNullable(value) : Optional.empty();
	}

	public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
		return error == null ? success(function.apply(value)) : error(error);
	}

	public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
		if (error != null) {
			throw exception.apply(error.get());
		}
		return value;
	}

	public R getOrThrow() {
		return getOrThrow(IllegalStateException::new);
	}
}
