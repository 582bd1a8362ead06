// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
