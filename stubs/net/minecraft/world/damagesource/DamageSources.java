// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource(null);
    }
}
