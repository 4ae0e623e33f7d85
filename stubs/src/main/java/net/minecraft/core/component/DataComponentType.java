// Stand-in for Minecraft's DataComponentType (not the real host): the kind of a data component, compared by identity; toString is its id.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public interface DataComponentType<T> {
    Codec<T> codec();

    record Simple<T>(Identifier id, Codec<T> codec) implements DataComponentType<T> {
        @Override public boolean equals(Object o) { return this == o; }
        @Override public int hashCode() { return System.identityHashCode(this); }
        @Override public String toString() { return id.toString(); }
    }
}
