// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public class Villager extends Mob {
    /**
     * Profession starts null here, while Minecraft gives a new villager the none profession.
     */
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, null, 1);

    public Villager(ServerLevel level) {
        super("Villager", level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }
}
