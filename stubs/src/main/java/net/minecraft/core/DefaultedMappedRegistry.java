// Stand-in for Minecraft's DefaultedMappedRegistry (not the real host): a registry kept in insertion order; unknown ids made on demand by getValue.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier registryName, defaultKey;
    private final Function<Identifier, T> factory;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public DefaultedMappedRegistry(Identifier registryName, Identifier defaultKey, Function<Identifier, T> factory) {
        this.registryName = registryName; this.defaultKey = defaultKey; this.factory = factory;
    }

    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        Holder.Reference<T> ref = Holder.Reference.createStandAlone(ResourceKey.create(registryName, id), value);
        byId.put(id, ref); byValue.put(value, id);
        return ref;
    }

    @Override public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public synchronized Identifier getKey(T value) { Identifier id = byValue.get(value); return id != null ? id : defaultKey; }
    @Override public synchronized Set<Identifier> keySet() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }
    @Override public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public Identifier getDefaultKey() { return defaultKey; }
    @Override public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        // An unknown id gets a new value from the factory and is registered, so later keySet and
        // containsKey calls include it; the game's defaulted registry instead returns the default
        // key's value and adds nothing.
        return ref != null ? ref.value() : register(id, factory.apply(id)).value();
    }
}
