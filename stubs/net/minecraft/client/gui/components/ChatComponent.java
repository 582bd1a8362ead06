// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** The chat window: each line added is handed to the display, which the host sets. */
public class ChatComponent {
    public Consumer<Component> display = message -> {};

    public void addClientSystemMessage(Component message) {
        display.accept(message);
    }
}
