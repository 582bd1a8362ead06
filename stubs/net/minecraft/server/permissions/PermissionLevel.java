// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    LEVEL_0,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4;

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
