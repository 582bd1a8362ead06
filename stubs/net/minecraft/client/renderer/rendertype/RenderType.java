// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
}
