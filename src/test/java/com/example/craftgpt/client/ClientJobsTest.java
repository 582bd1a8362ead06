/*
 * Drives the client-side CraftGPT screen through host console lines (clicks, GLFW key codes,
 * typing, scrolling) and checks the static ChatGPTConversation log. Because that log is static,
 * init clears it before every test and then builds a new host.
 */
package com.example.craftgpt.client;

import static com.example.craftgpt.Harness.*;
import static com.example.craftgpt.client.ChatGPTConversation.*;
import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientJobsTest {
    Host h;

    @BeforeEach
    void init() {
        clear();
        h = host();
    }

    /**
     * Searches the host's rendered screen lines, each a text description of one drawn element.
     */
    boolean shows(String text) {
        return h.screen().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Runs the lines, then reports whether a ChatGPTScreen is the current screen afterwards.
     */
    boolean open(String... lines) {
        run(h, lines);
        return h.mc.screen instanceof ChatGPTScreen;
    }

    @Test
    void hudAndCommandToggleScreen() {
        assertTrue(shows("text \"CraftGPT\""));
        // Clicking the HUD label at (20, 15) opens the screen, and a click at (100, 210) leaves it
        // closed.
        assertTrue(open("click 20 15"));
        assertFalse(open("click 100 210"));
        assertTrue(open("/craftgpt-show"));
        assertFalse(open("/craftgpt-show"));
    }

    @Test
    void sendGetsReplyIntoLog() {
        open("/craftgpt-show");
        // Key 257 is GLFW Enter. With nothing typed, it prints a refusal and adds nothing to the
        // log.
        assertEquals(List.of("[CraftGPT] No message to send."), run(h, "key 257"));
        run(h, "type ping jobs", "key 257");
        // The user message enters the log at once, before any reply arrives.
        assertEquals("ping jobs", getMessages().get(0).message());
        await(h, "you said: ping jobs");
        assertTrue(getLastAssistantMessage().startsWith("[CraftGPT] Steve, you said: ping jobs"));
    }

    @Test
    void clearEmptiesLog() {
        addUserMessage("a");
        addAssistantMessage("[CraftGPT] b");
        // The button at (100, 160) clears the whole log, including messages added before the
        // screen opened.
        open("/craftgpt-show", "click 100 160");
        assertTrue(getMessages().isEmpty());
    }

    @Test
    void shareSendsLastReply() {
        open("/craftgpt-show");
        // The button at (100, 186) shares the last assistant reply as chat from Steve, and refuses
        // when there is none.
        assertEquals(List.of("[CraftGPT] Nothing to share."), run(h, "click 100 186"));
        addAssistantMessage("[CraftGPT] shared reply");
        assertTrue(run(h, "click 100 186").contains("<Steve> [CraftGPT] shared reply"));
    }

    @Test
    void keysAndWheelScrollLog() {
        for (int i = 0; i < 6; i++) addUserMessage("m" + i);
        open("/craftgpt-show");
        // Six messages show m4 at the top. Page Up (266) moves to m2, Home (268) to m0 and End
        // (269) back to m4. A wheel step at y 60 scrolls to m3, and one at y 150 changes nothing,
        // so only the log area takes the wheel.
        String[][] steps = {{"screen", "m4"}, {"key 266", "m2"}, {"key 268", "m0"}, {"key 269", "m4"},
            {"scroll 100 60 1", "m3"}, {"scroll 100 150 1", "m3"}};
        for (String[] s : steps) {
            run(h, s[0]);
            // The top visible entry is the first drawn line containing "You: ".
            String top = h.screen().stream().filter(l -> l.contains("\"You: ")).findFirst().orElse("");
            assertTrue(top.contains("You: " + s[1] + "\""), s[0] + " -> " + top);
        }
    }

    @Test
    void npcSpeechShowsBubbleThenNameTag() {
        run(h, "/craftgpt-npc demo spawn", "/craftgpt-npc say miner Hello bubble");
        assertTrue(shows("text \"Mira: Hello bubble\""));
        assertFalse(shows("name tag \"Mira"));
        // After 170 ticks the bubble has expired and the plain name tag is drawn again.
        run(h, "wait 170");
        assertFalse(shows("Hello bubble"));
        assertTrue(shows("name tag \"Mira\""));
    }
}
