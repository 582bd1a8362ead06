// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
