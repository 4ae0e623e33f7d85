// Stand-in for Minecraft's DataComponentPatch (not the real host): components set on (or removed from) a stack, over its item's defaults.
// CODEC writes a JSON object with the components' ids as sorted keys ("!id": {} for a removed one).
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.ofJson(DataComponentPatch::toJson);
    private final Map<DataComponentType<?>, Optional<?>> map;
    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }

    public static Builder builder() { return new Builder(); }

    /** The patch without the entries whose type matches. */
    public DataComponentPatch forget(Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(map);
        kept.keySet().removeIf(predicate);
        return new DataComponentPatch(kept);
    }

    /** Optional.of(value) if set, Optional.empty() if removed, null if untouched. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public int size() { return map.size(); }

    public static JsonObject toJson(DataComponentPatch patch) {
        JsonObject o = new JsonObject();
        patch.map.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().toString())).forEach(e -> {
            if (e.getValue().isEmpty()) o.add("!" + e.getKey(), new JsonObject());
            else o.add(e.getKey().toString(), encode(e.getKey(), e.getValue().get()));
        });
        return o;
    }

    @SuppressWarnings("unchecked")
    private static <T> JsonElement encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(JsonOps.INSTANCE, (T) value).result()
                .orElseThrow(() -> new IllegalStateException("cannot encode " + type));
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return toJson(this).toString(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.of(value)); return this; }
        public Builder remove(DataComponentType<?> type) { map.put(type, Optional.empty()); return this; }
        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map)); }
    }
}
