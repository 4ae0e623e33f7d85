// Stand-in for Mojang's DataFixerUpper DataResult (not the real library): a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

public interface DataResult<R> {
    Optional<R> result();
    Optional<String> errorMessage();

    static <R> DataResult<R> success(R value) { return new Simple<>(Optional.of(value), Optional.empty()); }
    /**
     * Reads the message now; DataFixerUpper defers it.
     */
    static <R> DataResult<R> error(Supplier<String> message) { return new Simple<>(Optional.empty(), Optional.of(message.get())); }

    record Simple<R>(Optional<R> result, Optional<String> errorMessage) implements DataResult<R> {}
}
