// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
