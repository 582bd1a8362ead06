// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

public class EntityType<T extends Entity> {
    public static final EntityType<Villager> VILLAGER = new EntityType<>(Villager::new);
    private final Function<ServerLevel, T> factory;

    private EntityType(Function<ServerLevel, T> factory) {
        this.factory = factory;
    }

    public T spawn(ServerLevel level, Consumer<T> postSpawn, BlockPos pos, EntitySpawnReason reason, boolean offsetY, boolean offsetYMore) {
        T entity = factory.apply(level);
        // offsetY, offsetYMore and reason are ignored, and the entity is placed at the centre of
        // the block's base.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        postSpawn.accept(entity);
        level.addFreshEntity(entity);
        return entity;
    }
}
