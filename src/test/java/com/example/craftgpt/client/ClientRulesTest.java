package com.example.craftgpt.client;

import static com.example.craftgpt.Harness.*;
import static com.example.craftgpt.client.ChatGPTConversation.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.craftgpt.network.NpcSpeechBubblePayload;
import host.Host;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientRulesTest {
    @BeforeEach
    void init() {
        clear();
    }

    @Test
    void conversationJoinsRepliesAndEndsAfterQuiet() {
        addUserMessage("q");
        addAssistantMessage("[CraftGPT] Thinking...");
        addAssistantMessage("[CraftGPT] Thinking...");
        sleep(1000);
        tick();
        assertTrue(isAwaitingResponse());
        addAssistantMessage("[CraftGPT] a");
        addAssistantMessage("[CraftGPT] b");
        assertEquals(3, getMessages().size());
        assertEquals("[CraftGPT] a\n[CraftGPT] b", getLastAssistantMessage());
        tick();
        assertTrue(isAwaitingResponse());
        sleep(1000);
        tick();
        assertFalse(isAwaitingResponse());
    }

    @Test
    void chatCaptureWhileAwaiting() {
        run(host(), "/craftgpt-show");
        addUserMessage("q");
        post("<Bob> see [CraftGPT] x1");
        post("<Bob> hi rules");
        assertEquals("[CraftGPT] x1", getLastAssistantMessage());
        post("server note 1");
        assertEquals("[CraftGPT] x1\nserver note 1", getLastAssistantMessage());
    }

    @Test
    void shareSanitizesAndSplits() {
        Host h = host();
        String words = "word ".repeat(60) + "a";
        addAssistantMessage("[CraftGPT] " + words + "\nb\u0007c §cred");
        String said = run(h, "/craftgpt-show", "click 100 186").stream().filter(l -> l.startsWith("<Steve> "))
            .peek(l -> assertTrue(l.length() <= 264 && !l.matches("(?s).*[\\x00-\\x1f§].*"), l))
            .map(l -> l.substring(8)).collect(Collectors.joining(" "));
        assertTrue(said.startsWith("[CraftGPT] " + words + " bc ") && said.endsWith("red"), said);
    }

    @Test
    void bubbleClampedAndExpires() {
        Host h = host();
        NpcSpeechBubbleRenderer.handleSpeechBubble(new NpcSpeechBubblePayload(h.player.getUUID(), "a", "Steve", "x".repeat(400), 40));
        assertEquals("Steve:" + "x".repeat(357) + "...", bubble(h));
        for (int i = 0; i < 39; i++) NpcSpeechBubbleRenderer.tick();
        assertFalse(bubble(h).isEmpty());
        NpcSpeechBubbleRenderer.tick();
        assertEquals("", bubble(h));
    }

    @Test
    void payloadRoundTripAndTextLimit() {
        var p = new NpcSpeechBubblePayload(UUID.randomUUID(), "miner", "Mira", "x".repeat(360), 80);
        var buf = new RegistryFriendlyByteBuf();
        NpcSpeechBubblePayload.STREAM_CODEC.encode(buf, p);
        assertEquals(p, NpcSpeechBubblePayload.STREAM_CODEC.decode(buf));
        assertThrows(RuntimeException.class, () -> NpcSpeechBubblePayload.STREAM_CODEC.encode(buf,
            new NpcSpeechBubblePayload(p.entityUuid(), "miner", "Mira", "x".repeat(361), 80)));
    }

    static void post(String line) {
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(Component.literal(line)));
    }

    static String bubble(Host h) {
        return h.screen().stream().filter(l -> l.startsWith("[Steve] text")).map(l -> l.replaceAll(".*text \"(.*)\" at .*", "$1"))
            .collect(Collectors.joining());
    }
}
