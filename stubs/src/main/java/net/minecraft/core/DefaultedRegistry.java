// Stand-in for Minecraft's DefaultedRegistry (not the real host): id <-> value entries with a default entry.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> {
    /** The registered entry, or empty for an unknown id. */
    Optional<Holder.Reference<T>> get(Identifier id);
    /** The id of a value (the default key for an unregistered one). */
    Identifier getKey(T value);
    Set<Identifier> keySet();
    boolean containsKey(Identifier id);
    Identifier getDefaultKey();
    /** Stand-in: the entry for {@code id}; an unknown id gets a new entry made and registered on demand (real MC gives the default). */
    T getValue(Identifier id);
}
