// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final Supplier<Iterable<Entity>> entities;

    public ClientLevel(Supplier<Iterable<Entity>> entities) {
        this.entities = entities;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.get();
    }
}
