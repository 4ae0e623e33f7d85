// Stand-in for Mojang's DataFixerUpper Codec (not the real library): encoding only; a codec writes JSON and the ops convert it.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** Stand-in helper: a codec from a JSON writer; a writer's RuntimeException becomes an error result. */
    static <A> Codec<A> ofJson(Function<A, JsonElement> writer) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                try { return DataResult.success(ops.fromJson(writer.apply(input))); } catch (RuntimeException e) { return DataResult.error(e::toString); }
            }
        };
    }
}
