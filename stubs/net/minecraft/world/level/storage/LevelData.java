// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record LevelData(RespawnData getRespawnData) {
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
