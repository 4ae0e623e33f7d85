// Stand-in for Minecraft's ClickEvent (not the real host): what clicking a piece of chat does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
    record SuggestCommand(String command) implements ClickEvent {}
    record OpenUrl(java.net.URI uri) implements ClickEvent {}
    record CopyToClipboard(String value) implements ClickEvent {}
}
