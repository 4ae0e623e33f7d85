// Stand-in for Minecraft's ResolvableProfile (not the real host): a player profile on a head, by name (and maybe id).
package net.minecraft.world.item.component;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class ResolvableProfile {
    public static final Codec<ResolvableProfile> CODEC = Codec.ofJson(p -> {
        JsonObject o = new JsonObject();
        p.name.ifPresent(n -> o.addProperty("name", n));
        // The id goes out as its UUID text here, while Minecraft's codec writes a UUID as an array
        // of four ints.
        p.id.ifPresent(i -> o.addProperty("id", i.toString()));
        return o;
    });
    private final Optional<String> name; private final Optional<UUID> id;
    public ResolvableProfile(Optional<String> name, Optional<UUID> id) { this.name = name; this.id = id; }
    public ResolvableProfile(String name) { this(Optional.ofNullable(name), Optional.empty()); }

    public static ResolvableProfile createUnresolved(String name) { return new ResolvableProfile(name); }
    public Optional<String> name() { return name; }
    public Optional<UUID> id() { return id; }
    @Override public boolean equals(Object o) { return o instanceof ResolvableProfile p && p.name.equals(name) && p.id.equals(id); }
    @Override public int hashCode() { return Objects.hash(name, id); }
}
