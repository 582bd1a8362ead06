// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Registries {
    public static final ResourceKey<Registry<VillagerProfession>> VILLAGER_PROFESSION =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_profession"));
    public static final ResourceKey<Registry<Structure>> STRUCTURE =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure"));

    private Registries() {
    }
}
