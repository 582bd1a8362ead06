// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
