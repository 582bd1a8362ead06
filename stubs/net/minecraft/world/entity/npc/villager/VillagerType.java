// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class VillagerType {
    public static final ResourceKey<VillagerType> PLAINS =
        new ResourceKey<>(Identifier.withDefaultNamespace("villager_type"), Identifier.withDefaultNamespace("plains"));
}
