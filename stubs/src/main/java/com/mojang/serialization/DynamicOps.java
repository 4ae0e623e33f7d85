// Stand-in for Mojang's DataFixerUpper DynamicOps (not the real library): a target format; codecs here write JSON and the ops convert it.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    /** Stand-in: converts the JSON a codec wrote into this format. */
    T fromJson(JsonElement json);
}
