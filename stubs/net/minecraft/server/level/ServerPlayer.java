// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public int opLevel;
    /** The player's connection: what the server sends reaches the client through these. */
    public Consumer<Component> chatSink = message -> {};
    public Consumer<CustomPacketPayload> payloadSink = payload -> {};

    public ServerPlayer(String name, ServerLevel level, int opLevel) {
        super(name, level);
        this.opLevel = opLevel;
    }

    public ServerLevel level() {
        return level;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        chatSink.accept(message);
    }

    public String getScoreboardName() {
        return getName().getString();
    }

    public PermissionSet permissions() {
        return (LevelBasedPermissionSet) () -> PermissionLevel.byId(opLevel);
    }
}
