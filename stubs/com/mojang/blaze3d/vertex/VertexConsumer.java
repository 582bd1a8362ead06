// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix4f;

/** Collects vertices in the caller's local coordinates; every four make a quad, reported as a filled box. */
public class VertexConsumer {
    private final List<float[]> quad = new ArrayList<>();
    private final Consumer<String> drawn;

    public VertexConsumer(Consumer<String> drawn) {
        this.drawn = drawn;
    }

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        quad.add(new float[] {x, y});
        return this;
    }

    public VertexConsumer setColor(int argb) {
        if (quad.size() == 4) {
            float minX = Math.min(quad.get(0)[0], quad.get(2)[0]);
            float minY = Math.min(quad.get(0)[1], quad.get(2)[1]);
            float maxX = Math.max(quad.get(0)[0], quad.get(2)[0]);
            float maxY = Math.max(quad.get(0)[1], quad.get(2)[1]);
            drawn.accept(String.format("fill %.0f,%.0f .. %.0f,%.0f #%08X", minX, minY, maxX, maxY, argb));
            quad.clear();
        }
        return this;
    }
}
