// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
