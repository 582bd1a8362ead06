package com.example.craftgpt;

import static org.junit.jupiter.api.Assertions.fail;

import host.Host;
import memory.MemoryService;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

/** Joins the mod as the launcher does, with the memory service stand-in on a free localhost port. */
public final class Harness {
    public static final String KEY = "test-key";
    /**
     * Port 0 lets the service take any free port; the real one is read back via port(). Being
     * static, it is started once per test JVM.
     */
    public static final MemoryService SERVICE = MemoryService.start(0, KEY);
    static final CraftGPTConfig.Settings SETTINGS =
        new CraftGPTConfig.Settings(Path.of("/nonexistent/craftgpt.json"), "http://127.0.0.1:" + SERVICE.port(), KEY);

    static {
        // Configured in the static initializer, so any test that touches Harness has the client
        // pointed at this service before its first request.
        OllamaClient.configureForTests(SETTINGS);
    }

    private Harness() {
    }

    /** A new server and world with Steve (op 4) joined; the client is wired to it. */
    public static Host host() {
        return new Host("Steve", 4, false);
    }

    /** Runs console lines and returns what they printed at once. */
    public static List<String> run(Host host, String... lines) {
        int from = host.lines.size();
        for (String line : lines) host.run(line);
        // Copied because host.lines keeps growing with later output.
        return List.copyOf(host.lines.subList(from, host.lines.size()));
    }

    /** Ticks, in real time for the service's replies, until a line printed from now on passes the test. */
    public static String await(Host host, Predicate<String> test) {
        int from = host.lines.size();
        // At most 600 ticks with 5 ms sleeps, so at least 3 s of real time before failing.
        for (int tick = 0; tick < 600; tick++) {
            for (String line : host.lines.subList(from, host.lines.size())) {
                if (test.test(line)) return line;
            }
            host.tick();
            sleep(5);
        }
        return fail("no such line in " + host.lines.subList(from, host.lines.size()));
    }

    public static String await(Host host, String text) {
        return await(host, line -> line.contains(text));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
