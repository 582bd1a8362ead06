// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here, whereas the real method also relays the message to
        // online operators when it is true.
        output.accept(message.get());
    }

    public PermissionSet permissions() {
        return (LevelBasedPermissionSet) () -> PermissionLevel.byId(permissionLevel);
    }
}
