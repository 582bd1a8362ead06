// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class Mob extends LivingEntity {
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot = true;

    public Mob(String typeName, ServerLevel level) {
        super(typeName, level);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /**
     * Both flags are only stored and nothing in this stub reads them; in Minecraft a no-AI mob
     * stops moving and acting.
     */
    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }
}
