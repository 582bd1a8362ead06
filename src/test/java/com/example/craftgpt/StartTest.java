/*
 * Smoke test that the mod answers on both sides. The server-side NPC command replies,
 * /craftgpt-show opens the client screen and then closes it, and a chat prompt comes back as the
 * echoed reply.
 */
package com.example.craftgpt;

import static com.example.craftgpt.Harness.await;
import static com.example.craftgpt.Harness.run;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.craftgpt.client.ChatGPTScreen;
import host.Host;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modAnswersOnServerAndClient() {
        Host host = Harness.host();
        // A fresh world has no demo actors yet, so the status reports ok false.
        assertTrue(run(host, "/craftgpt-npc demo status").get(0).startsWith("CraftGPT NPC status: {\"ok\":false"));
        run(host, "/craftgpt-show");
        assertInstanceOf(ChatGPTScreen.class, host.mc.screen);
        run(host, "/craftgpt-show");
        assertNull(host.mc.screen);
        run(host, "/craftgpt hello");
        await(host, "[CraftGPT] Steve, you said: hello.");
    }
}
