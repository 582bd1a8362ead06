// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /**
     * Ignores the order; every submission shares one list.
     */
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }
}
