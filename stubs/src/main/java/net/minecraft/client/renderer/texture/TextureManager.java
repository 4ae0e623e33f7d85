// Stand-in for Minecraft's TextureManager (not the real host): registered textures by id; release closes one.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { AbstractTexture old = textures.put(id, texture); if (old != null && old != texture) old.close(); }
    public void release(Identifier id) { AbstractTexture t = textures.remove(id); if (t != null) t.close(); }
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
