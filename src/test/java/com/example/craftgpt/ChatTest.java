/*
 * Drives the /craftgpt chat path end to end through a host and a memory service on localhost. It
 * covers a long reply arriving in prefixed, clamped chunks, a second prompt refused while one is
 * pending, error lines for a wrong key, an unreachable URL and a blank key, and presence published
 * on a fixed tick interval. Each test builds its own host from Harness. Replies come back
 * asynchronously, so the tests tick the host and sleep in real time between checks.
 */
package com.example.craftgpt;

import static com.example.craftgpt.Harness.SERVICE;
import static com.example.craftgpt.Harness.await;
import static com.example.craftgpt.Harness.run;
import static com.example.craftgpt.Harness.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChatTest {
    private final Host host = Harness.host();

    @Test
    void replyComesInPrefixedChunksEveryFiveTicksClamped() {
        // The reply echoes "Steve, you said: " (17 chars) plus the 1300-char prompt, but the test
        // expects it cut to 1203 chars ending in "...". Each chat line may hold at most 189 chars
        // after the 11-char prefix, so 1203 chars need 7 lines.
        run(host, "/craftgpt " + "x".repeat(1300));
        await(host, "[CraftGPT] Thinking...");
        List<Integer> ticks = new ArrayList<>();
        StringBuilder reply = new StringBuilder();
        // Stops as soon as the joined text ends with "...", or after 600 ticks so a missing reply
        // fails the assertions instead of hanging.
        for (int i = 0; i < 600 && !reply.toString().endsWith("..."); i++) {
            // Only lines printed after this tick are read, so each chunk is counted once.
            int from = host.lines.size();
            host.tick();
            sleep(2);
            for (String line : host.lines.subList(from, host.lines.size())) {
                assertTrue(line.startsWith("[CraftGPT] ") && line.length() <= 200, line);
                // substring(11) drops the 11-character "[CraftGPT] " prefix so the chunks join
                // into the bare reply.
                reply.append(line.substring(11));
                // The server tick count is recorded when the chunk is first seen, which gives the
                // spacing checked below.
                ticks.add(host.server.getTickCount());
            }
        }
        assertTrue(reply.toString().startsWith("Steve, you said: xxx"));
        assertEquals(1203, reply.length());
        assertEquals(7, ticks.size());
        // Consecutive chunks must be exactly 5 ticks apart, for example ticks 40, 45, 50 and so
        // on.
        for (int i = 1; i < ticks.size(); i++) assertEquals(5, ticks.get(i) - ticks.get(i - 1));
    }

    @Test
    void secondPromptWhileOneIsInFlightIsHeldBack() {
        // Both prompts run before any tick, so the first is still pending when the second arrives.
        run(host, "/craftgpt one", "/craftgpt two");
        await(host, "[CraftGPT] Still thinking... please wait.");
        // Holding the second prompt back does not cancel the first, which still gets its echo.
        await(host, "you said: one.");
    }

    @Test
    void serviceFailuresAndMissingKeyAreToldToThePlayer() {
        // The client settings are static and shared by every test, so the finally block restores
        // the working Harness settings.
        try {
            // The real service URL with key "wrong" is answered with HTTP 401, and that status is
            // shown to the player.
            OllamaClient.configureForTests(new CraftGPTConfig.Settings(Path.of("/x.json"), Harness.SETTINGS.memoryServiceUrl(), "wrong"));
            run(host, "/craftgpt hi");
            await(host, "[CraftGPT] CraftGPT service returned HTTP 401.");
            // Port 1 on localhost refuses connections, so only the "request failed (" prefix is
            // checked, because the exception text after it varies.
            OllamaClient.configureForTests(new CraftGPTConfig.Settings(Path.of("/x.json"), "http://127.0.0.1:1", "k"));
            run(host, "/craftgpt hi");
            await(host, "[CraftGPT] CraftGPT request failed (");
            // A key of one space counts as no key at all, and the player is told where to set it.
            OllamaClient.configureForTests(new CraftGPTConfig.Settings(Path.of("/x.json"), "http://127.0.0.1:1", " "));
            run(host, "/craftgpt hi");
            await(host, "[CraftGPT] CraftGPT has no API key set: put \"api_key\"");
        } finally {
            OllamaClient.configureForTests(Harness.SETTINGS);
        }
    }

    @Test
    void presenceReachesTheServiceEveryInterval() {
        // Presence objects are compared by reference, so a new object means a new publication
        // arrived.
        JsonObject before = SERVICE.lastPresence();
        for (int i = 0; i < 4000 && SERVICE.lastPresence() == before; i++) {
            host.tick();
            sleep(1);
        }
        JsonObject presence = SERVICE.lastPresence();
        assertEquals("Steve", presence.getAsJsonArray("players").get(0).getAsJsonObject()
            .getAsJsonObject("player").get("name").getAsString());
        int published = presence.get("server_tick").getAsInt();
        while (host.server.getTickCount() < published + 299) host.tick();
        sleep(300);
        assertSame(presence, SERVICE.lastPresence());
        // The 300th tick is the one that must publish again.
        host.tick();
        // Polls for up to one second, because the service receives the post asynchronously.
        for (int i = 0; i < 100 && SERVICE.lastPresence() == presence; i++) sleep(10);
        assertEquals(published + 300, SERVICE.lastPresence().get("server_tick").getAsInt());
    }
}
