// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.server.permissions;

public interface PermissionSet {
}
