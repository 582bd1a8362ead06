// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType debugQuads() {
        return new RenderType("debug_quads");
    }
}
