// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/** Keeps, as lines of text, each box and text submitted. */
public class OrderedSubmitNodeCollector {
    public final List<String> drawn = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), new VertexConsumer(drawn::add));
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        // Ignores shadow, mode, light and colours; records only text and position.
        drawn.add(String.format("text \"%s\" at %.0f,%.0f", text, x, y));
    }
}
