// Stand-in for Mojang's DataFixerUpper JsonOps (not the real library): the JSON format, Gson elements as is.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    protected JsonOps() {}
    @Override public JsonElement fromJson(JsonElement json) { return json.deepCopy(); }
    @Override public String toString() { return "JSON"; }
}
