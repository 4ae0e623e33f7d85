// Stand-in for Minecraft's Identifier (not the real host): a namespaced id "namespace:path".
package net.minecraft.resources;

import java.util.Objects;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace, path;
    /**
     * Only nulls are rejected, including through parse; the game's Identifier also throws on
     * characters not allowed in a namespace or path.
     */
    private Identifier(String namespace, String path) { this.namespace = Objects.requireNonNull(namespace); this.path = Objects.requireNonNull(path); }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }
    /** "ns:path", or "path" in the minecraft namespace. */
    public static Identifier parse(String id) { int c = id.indexOf(':'); return c < 0 ? withDefaultNamespace(id) : new Identifier(c == 0 ? DEFAULT_NAMESPACE : id.substring(0, c), id.substring(c + 1)); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
