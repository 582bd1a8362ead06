/*
 * Keeps client-side speech bubbles for entities and draws them in place of their name tags.
 * Bubbles come from network payloads, or from chat lines with a fixed prefix that name a loaded
 * entity, and are stored in one map keyed by entity UUID. Each call to tick counts every bubble
 * down and removes it at zero. During rendering, the first listener makes a speaking entity's name
 * tag visible and swaps its text for a marker holding the UUID. The second listener spots that
 * marker, cancels the normal tag and draws a bordered panel with the wrapped "speaker: text"
 * facing the camera.
 */
package com.example.craftgpt.client;

import com.example.craftgpt.network.NpcSpeechBubblePayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class NpcSpeechBubbleRenderer {
    /**
     * Name tag text that starts with this prefix is treated as a bubble request, and the entity
     * UUID follows the prefix.
     */
    private static final String MARKER_PREFIX = "__craftgpt_npc_bubble__:";
    /**
     * Only chat messages that start with this prefix are parsed as "speaker: text".
     */
    private static final String CHAT_FALLBACK_PREFIX = "[CraftGPT NPC] ";

    /**
     * These limits apply after whitespace is collapsed, and longer values are cut to the limit
     * minus 3, plus "...".
     */
    private static final int SPEAKER_MAX_CHARS = 48;
    private static final int BUBBLE_MAX_CHARS = 360;

    /**
     * 160 ticks is 8 seconds at the game's 20 ticks per second.
     */
    private static final int CHAT_FALLBACK_TTL_TICKS = 160;

    /**
     * The panel goes in the lower order and the text in the higher one, so the two are submitted
     * as separate layers with the text over the panel.
     */
    private static final int BACKGROUND_ORDER = 10;
    private static final int TEXT_ORDER = 20;

    /**
     * This is the wrap width in font units, so the panel is 190 + 2 * 10 = 210 units wide.
     */
    private static final int TEXT_WIDTH = 190;
    private static final int PANEL_PADDING_X = 10;
    private static final int PANEL_PADDING_Y = 8;
    private static final int PANEL_BORDER = 4;
    private static final int LINE_HEIGHT = 10;
    /**
     * This scale turns font units into blocks, so a 210-unit panel is about 4.6 blocks wide.
     */
    private static final float BUBBLE_SCALE = 0.022F;

    private static final int PANEL_FILL = 0xFFFFFFFF;
    private static final int PANEL_BORDER_COLOR = 0xFF050505;
    private static final int TEXT_COLOR = 0xFF090909;

    /**
     * There is one bubble per entity, and a new message for the same UUID replaces the old bubble.
     */
    private static final Map<UUID, Bubble> NPC_BUBBLES = new HashMap<>();

    private NpcSpeechBubbleRenderer() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(NpcSpeechBubbleRenderer::onRenderNameTag);
        NeoForge.EVENT_BUS.addListener(NpcSpeechBubbleRenderer::onRenderBubble);
    }

    /**
     * Blank text is dropped, and the lifetime is raised to at least 20 ticks, so a payload with
     * ttl 0 or -5 still shows for 20 ticks.
     */
    public static void handleSpeechBubble(NpcSpeechBubblePayload payload) {
        String speaker = sanitizeBubbleText(payload.speakerName(), SPEAKER_MAX_CHARS);
        String text = sanitizeBubbleText(payload.text(), BUBBLE_MAX_CHARS);
        if (text.isBlank()) {
            return;
        }

        int ttl = Math.max(20, payload.ttlTicks());
        NPC_BUBBLES.put(payload.entityUuid(), new Bubble(payload.actorId(), speaker, text, ttl));
    }

    /**
     * For example, "[CraftGPT NPC] Bob: hello" gives speaker "Bob" and text "hello".
     */
    public static void handleChatFallback(String message) {
        if (message == null || !message.startsWith(CHAT_FALLBACK_PREFIX)) {
            return;
        }

        String speech = message.substring(CHAT_FALLBACK_PREFIX.length()).trim();
        int separator = speech.indexOf(": ");
        // This rejects an empty speaker (separator at 0) and a ": " with nothing after it.
        if (separator <= 0 || separator >= speech.length() - 2) {
            return;
        }

        String speaker = sanitizeBubbleText(speech.substring(0, separator), SPEAKER_MAX_CHARS);
        String text = sanitizeBubbleText(speech.substring(separator + 2), BUBBLE_MAX_CHARS);
        if (speaker.isBlank() || text.isBlank()) {
            return;
        }

        // The message is ignored if no loaded entity matches. Chat carries no actor id, so an
        // empty one is stored.
        UUID entityUuid = findVisibleNpcByName(speaker);
        if (entityUuid != null) {
            NPC_BUBBLES.put(entityUuid, new Bubble("", speaker, text, CHAT_FALLBACK_TTL_TICKS));
        }
    }

    /**
     * Each call lowers every lifetime by one, so a bubble with 20 ticks is removed on the 20th
     * call.
     */
    public static void tick() {
        Iterator<Map.Entry<UUID, Bubble>> iterator = NPC_BUBBLES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Bubble> entry = iterator.next();
            Bubble next = entry.getValue().tick();
            if (next.ttlTicks() <= 0) {
                // Removing through the iterator lets entries be dropped while the map is being
                // walked.
                iterator.remove();
            } else {
                entry.setValue(next);
            }
        }
    }

    // Replaces the name tag of speaking entities with a marker that onRenderBubble picks up.
    public static void onRenderNameTag(RenderNameTagEvent.CanRender event) {
        UUID entityUuid = event.getEntity().getUUID();
        if (!NPC_BUBBLES.containsKey(entityUuid)) {
            return;
        }

        // This forces the tag to render even for entities that would normally hide it.
        event.setCanRender(TriState.TRUE);
        event.setContent(Component.literal(MARKER_PREFIX + entityUuid));
    }

    public static void onRenderBubble(RenderNameTagEvent.DoRender event) {
        String marker = event.getContent().getString();
        if (!marker.startsWith(MARKER_PREFIX)) {
            return;
        }

        // Canceling before the lookup keeps the raw marker text from being drawn, even when the
        // UUID is malformed or the bubble has just expired.
        event.setCanceled(true);
        UUID entityUuid = parseMarkerUuid(marker);
        Bubble bubble = entityUuid == null ? null : NPC_BUBBLES.get(entityUuid);
        if (bubble == null) {
            return;
        }

        renderBubble(event, bubble);
    }

    /**
     * This returns null when the text after the prefix is not a valid UUID.
     */
    private static UUID parseMarkerUuid(String marker) {
        try {
            return UUID.fromString(marker.substring(MARKER_PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * A name matches if it equals the speaker or starts with the speaker followed by ':' or a
     * space. "Bob" matches "Bob the Trader" but not "Bobby", and the first match in iteration
     * order wins.
     */
    private static UUID findVisibleNpcByName(String speaker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }

        for (Entity entity : mc.level.entitiesForRendering()) {
            String name = entity.getName().getString();
            if (!name.equals(speaker) && !name.startsWith(speaker + ":") && !name.startsWith(speaker + " ")) {
                continue;
            }

            return entity.getUUID();
        }
        return null;
    }

    private static void renderBubble(RenderNameTagEvent.DoRender event, Bubble bubble) {
        EntityRenderState renderState = event.getEntityRenderState();
        Vec3 attachment = renderState.nameTagAttachment;
        if (attachment == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        List<FormattedCharSequence> lines = font.split(Component.literal(bubble.speakerName() + ": " + bubble.text()), TEXT_WIDTH);
        if (lines.isEmpty()) {
            return;
        }

        int panelWidth = TEXT_WIDTH + PANEL_PADDING_X * 2;
        // For example, 3 lines give 3 * 10 + 2 * 8 = 46 units, so top is -52, bottom is -6 and the
        // sides are ±105.
        int panelHeight = lines.size() * LINE_HEIGHT + PANEL_PADDING_Y * 2;
        float left = -panelWidth / 2.0F;
        float right = panelWidth / 2.0F;
        float top = -panelHeight - 6.0F;
        float bottom = -6.0F;

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // The panel is lifted 0.65 blocks above the name tag anchor.
        poseStack.translate(attachment.x, attachment.y + 0.65D, attachment.z);
        // Using the camera orientation keeps the panel facing the viewer.
        poseStack.mulPose(event.getCameraRenderState().orientation);
        // The negative Y scale makes font coordinates, which grow downward, draw downward in the
        // world, so negative top values sit above the anchor.
        poseStack.scale(BUBBLE_SCALE, -BUBBLE_SCALE, BUBBLE_SCALE);

        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        submitPanel(poseStack, collector, left, top, right, bottom);
        submitTextLines(poseStack, collector, lines, left + PANEL_PADDING_X, top + PANEL_PADDING_Y);

        // Popping restores the shared pose stack for later renderers.
        poseStack.popPose();
    }

    private static void submitPanel(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        float left,
        float top,
        float right,
        float bottom
    ) {
        // The first quad fills the whole panel with the border colour, and the second is inset by
        // 4 units on each side with the fill colour, which leaves a 4-unit frame.
        collector.order(BACKGROUND_ORDER).submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, vertices) -> {
            Matrix4f matrix = pose.pose();
            addQuad(vertices, matrix, left, top, right, bottom, PANEL_BORDER_COLOR);
            addQuad(
                vertices,
                matrix,
                left + PANEL_BORDER,
                top + PANEL_BORDER,
                right - PANEL_BORDER,
                bottom - PANEL_BORDER,
                PANEL_FILL
            );
        });
    }

    private static void submitTextLines(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        List<FormattedCharSequence> lines,
        float x,
        float y
    ) {
        for (int index = 0; index < lines.size(); index++) {
            collector.order(TEXT_ORDER).submitText(
                poseStack,
                x,
                y + index * LINE_HEIGHT,
                lines.get(index),
                false,
                Font.DisplayMode.NORMAL,
                15728880, // full-bright packed light
                TEXT_COLOR,
                0,
                0
            );
        }
    }

    private static void addQuad(
        VertexConsumer vertices,
        Matrix4f matrix,
        float left,
        float top,
        float right,
        float bottom,
        int color
    ) {
        // The four corners are given in a fixed loop order so they form one quad.
        vertices.addVertex(matrix, left, bottom, 0.0F).setColor(color);
        vertices.addVertex(matrix, right, bottom, 0.0F).setColor(color);
        vertices.addVertex(matrix, right, top, 0.0F).setColor(color);
        vertices.addVertex(matrix, left, top, 0.0F).setColor(color);
    }

    /**
     * Null becomes an empty string, and line breaks, tabs and runs of whitespace become single
     * spaces. With maxChars 48 and 60 characters left after that, it keeps the first 45, trims
     * them and adds "...". Math.max stops a negative substring end when maxChars is below 3.
     */
    private static String sanitizeBubbleText(String value, int maxChars) {
        if (value == null) {
            return "";
        }

        String compact = value
            .replace('\r', ' ')
            .replace('\n', ' ')
            .replace('\t', ' ')
            .replaceAll("\\s+", " ")
            .trim();
        if (compact.length() <= maxChars) {
            return compact;
        }

        return compact.substring(0, Math.max(0, maxChars - 3)).trim() + "...";
    }

    /**
     * Bubbles are never changed in place, and tick returns a copy with one tick less.
     */
    private record Bubble(String actorId, String speakerName, String text, int ttlTicks) {
        private Bubble tick() {
            return new Bubble(actorId, speakerName, text, ttlTicks - 1);
        }
    }
}
