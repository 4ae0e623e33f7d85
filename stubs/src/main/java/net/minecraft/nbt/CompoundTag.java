// Stand-in for Minecraft's CompoundTag (not the real host): named values (String, Number, Boolean, CompoundTag or List of these); toString is SNBT.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CompoundTag {
    /**
     * Keys are kept sorted, so toString and toJson list them alphabetically; the game's
     * CompoundTag keeps them in a hash map with no set order.
     */
    private final Map<String, Object> values = new TreeMap<>();

    public CompoundTag putString(String key, String v) { values.put(key, v); return this; }
    public CompoundTag putInt(String key, int v) { values.put(key, v); return this; }
    public CompoundTag putDouble(String key, double v) { values.put(key, v); return this; }
    public CompoundTag putBoolean(String key, boolean v) { values.put(key, v); return this; }
    public CompoundTag put(String key, Object v) { values.put(key, v); return this; }
    public Object get(String key) { return values.get(key); }
    public Set<String> keySet() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, copyOf(v)));
        return c;
    }
    private static Object copyOf(Object v) {
        if (v instanceof CompoundTag t) return t.copy();
        if (v instanceof List<?> l) { List<Object> c = new ArrayList<>(); for (Object o : l) c.add(copyOf(o)); return c; }
        return v;
    }

    public JsonObject toJson() { JsonObject o = new JsonObject(); values.forEach((k, v) -> o.add(k, json(v))); return o; }
    private static JsonElement json(Object v) {
        if (v instanceof CompoundTag t) return t.toJson();
        if (v instanceof List<?> l) { JsonArray a = new JsonArray(); for (Object o : l) a.add(json(o)); return a; }
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(v));
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> { if (b.length() > 1) b.append(','); b.append(k.matches("[A-Za-z0-9._+-]+") ? k : quote(k)).append(':').append(snbt(v)); });
        return b.append('}').toString();
    }
    private static String snbt(Object v) {
        if (v instanceof List<?> l) { StringBuilder b = new StringBuilder("["); for (Object o : l) { if (b.length() > 1) b.append(','); b.append(snbt(o)); } return b.append(']').toString(); }
        if (v instanceof Integer || v instanceof CompoundTag) return v.toString();
        if (v instanceof Double d) return d + "d";
        if (v instanceof Boolean bo) return bo ? "1b" : "0b";
        // A Long, Float, Short or Byte prints with no type suffix here, whereas the game's SNBT
        // marks them with L, f, s and b.
        if (v instanceof Number n) return n.toString();
        return quote(String.valueOf(v));
    }
    private static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
