// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The client's side of the connection: a command (without its slash) or a chat line goes to the server. */
public class ClientPacketListener {
    private final Consumer<String> commands;
    private final Consumer<String> chat;

    public ClientPacketListener(Consumer<String> commands, Consumer<String> chat) {
        this.commands = commands;
        this.chat = chat;
    }

    public void sendCommand(String command) {
        commands.accept(command);
    }

    public void sendChat(String message) {
        chat.accept(message);
    }
}
