// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private final String name;

    public Player(String name, ServerLevel level) {
        super("Player", level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }
}
