// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
