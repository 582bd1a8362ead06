/*
 * Registers the speech bubble payload as a server-to-client message under network version "1",
 * pairing its type id with its codec.
 */
package com.example.craftgpt.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CraftGPTNetwork {
    private CraftGPTNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(NpcSpeechBubblePayload.TYPE, NpcSpeechBubblePayload.STREAM_CODEC);
    }
}
