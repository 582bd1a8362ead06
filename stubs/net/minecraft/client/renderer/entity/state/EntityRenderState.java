// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public Vec3 nameTagAttachment;
}
