// Stand-in for Minecraft's ResourceKey (not the real host): the id of an entry within a registry.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier registry, identifier;
    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    /** Stand-in signature: the registry is named by its Identifier (e.g. "minecraft:item"). */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) { return new ResourceKey<>(registry, identifier); }

    public Identifier registry() { return registry; }
    public Identifier identifier() { return identifier; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.identifier.equals(identifier); }
    @Override public int hashCode() { return 31 * registry.hashCode() + identifier.hashCode(); }
}
