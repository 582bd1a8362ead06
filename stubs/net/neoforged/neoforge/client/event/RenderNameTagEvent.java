// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderNameTagEvent extends Event {
    private final EntityRenderState renderState;
    protected Component content;

    protected RenderNameTagEvent(EntityRenderState renderState, Component content) {
        this.renderState = renderState;
        this.content = content;
    }

    public EntityRenderState getEntityRenderState() {
        return renderState;
    }

    public Component getContent() {
        return content;
    }

    public static class CanRender extends RenderNameTagEvent {
        private final Entity entity;
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, EntityRenderState renderState, Component content) {
            super(renderState, content);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public TriState canRender() {
            return canRender;
        }

        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }

        public void setContent(Component content) {
            this.content = content;
        }
    }

    public static class DoRender extends RenderNameTagEvent implements ICancellableEvent {
        private final PoseStack poseStack;
        private final SubmitNodeCollector collector;
        private final CameraRenderState camera;

        public DoRender(EntityRenderState renderState, Component content, PoseStack poseStack, SubmitNodeCollector collector,
                CameraRenderState camera) {
            super(renderState, content);
            this.poseStack = poseStack;
            this.collector = collector;
            this.camera = camera;
        }

        public PoseStack getPoseStack() {
            return poseStack;
        }

        public SubmitNodeCollector getSubmitNodeCollector() {
            return collector;
        }

        public CameraRenderState getCameraRenderState() {
            return camera;
        }
    }
}
