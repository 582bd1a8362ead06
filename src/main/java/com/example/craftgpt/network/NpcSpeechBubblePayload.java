/*
 * Carries one speech bubble from server to client: the target entity UUID, an actor id, the
 * speaker name, the text and a lifetime in ticks. The write method and the buffer constructor
 * handle the fields in the same fixed order, so a change to one must be matched in the other.
 */
package com.example.craftgpt.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NpcSpeechBubblePayload(
    UUID entityUuid,
    String actorId,
    String speakerName,
    String text,
    int ttlTicks
) implements CustomPacketPayload {
    public static final Type<NpcSpeechBubblePayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("craftgpt", "npc_speech_bubble")
    );

    /**
     * This cap matches the 360 characters the client renderer truncates to.
     */
    private static final int TEXT_MAX_CHARS = 360;

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcSpeechBubblePayload> STREAM_CODEC =
        CustomPacketPayload.codec(NpcSpeechBubblePayload::write, NpcSpeechBubblePayload::new);

    /**
     * A string longer than its cap (96 or 360) makes reading fail rather than being cut.
     */
    public NpcSpeechBubblePayload(RegistryFriendlyByteBuf buffer) {
        this(
            buffer.readUUID(),
            buffer.readUtf(96),
            buffer.readUtf(96),
            buffer.readUtf(TEXT_MAX_CHARS),
            buffer.readVarInt()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(entityUuid);
        buffer.writeUtf(actorId, 96);
        buffer.writeUtf(speakerName, 96);
        buffer.writeUtf(text, TEXT_MAX_CHARS);
        buffer.writeVarInt(ttlTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
