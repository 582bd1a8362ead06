// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public record VillagerData(ResourceKey<VillagerType> type, ResourceKey<VillagerProfession> profession, int level) {
    /**
     * Ignores registries here; Minecraft resolves the key through it into a holder.
     */
    public VillagerData withType(RegistryAccess registries, ResourceKey<VillagerType> type) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
