// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(String typeName, ServerLevel level) {
        super(typeName, level);
    }

    public float getHealth() {
        return health;
    }

    public void swing(InteractionHand hand) {
    }

    /** No harm to an invulnerable entity; otherwise the damage event may cancel or lower the amount. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) return false;
        health = Math.max(0.0F, health - event.getAmount());
        return true;
    }
}
