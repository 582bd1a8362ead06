// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
