// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the loader before it constructs a mod. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }
}
