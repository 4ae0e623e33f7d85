// Stand-in for Minecraft's CharacterEvent (not the real host): one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() { return Character.toString(codepoint); }
    public boolean isAllowedChatCharacter() { return codepoint >= 32 && codepoint != 127 && codepoint != '\u00a7'; }
}
