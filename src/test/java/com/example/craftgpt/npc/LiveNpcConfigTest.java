/*
 * Checks LiveNpcConfig.load. Each file key overrides its built-in default, and nested actor and
 * worksite objects merge field by field, so unset fields keep their defaults. A missing or
 * truncated file yields the full defaults. Loading a path whose last-modified time has not changed
 * returns the earlier result without reading the new contents.
 */
package com.example.craftgpt.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveNpcConfigTest {
    /**
     * The default second actor, which no test file overrides, expected in both tests.
     */
    private static final LiveNpcConfig.Actor BUILDER = new LiveNpcConfig.Actor("builder", "Bram", "mason", 3, 0, 0);

    @TempDir
    Path dir;

    @Test
    void fileOverridesOnlyItsKeys() throws Exception {
        // The file sets only auto_spawn, the bubble TTL, two actor_a fields and the worksite
        // width.
        Path file = Files.writeString(dir.resolve("a.json"), "{\"auto_spawn\":true,\"bubble_ttl_ticks\":60,"
                + "\"actor_a\":{\"display_name\":\"Mia\",\"offset_x\":-5},\"worksite\":{\"size_x\":9}}");
        LiveNpcConfig config = LiveNpcConfig.load(file);
        assertTrue(config.autoSpawn());
        assertEquals(60, config.bubbleTtlTicks());
        // anchor_radius is absent from the file, so it stays at the default 2.0.
        assertEquals(2.0, config.anchorRadius());
        // actor_a keeps id "miner" and profession "toolsmith". Only its name becomes "Mia" and its
        // x offset becomes -5.
        assertEquals(new LiveNpcConfig.Actor("miner", "Mia", "toolsmith", -5, 0, 0), config.actorA());
        assertEquals(BUILDER, config.actorB());
        // Only size_x changes, from 7 to 9. The offsets (5, 0, -3) and the other sizes keep their
        // defaults.
        assertEquals(new LiveNpcConfig.Worksite(5, 0, -3, 9, 5, 7), config.worksite());
    }

    @Test
    void defaultsForMissingOrBrokenFile() throws Exception {
        // Truncated JSON is handled the same as a missing file.
        Path broken = Files.writeString(dir.resolve("b.json"), "{\"actor_a\":");
        for (Path file : new Path[] {dir.resolve("missing.json"), broken}) {
            LiveNpcConfig config = LiveNpcConfig.load(file);
            assertFalse(config.autoSpawn());
            assertEquals(2.0, config.anchorRadius());
            assertEquals(100, config.bubbleTtlTicks());
            assertEquals(new LiveNpcConfig.Actor("miner", "Mira", "toolsmith", -3, 0, 0), config.actorA());
            assertEquals(BUILDER, config.actorB());
            assertEquals(new LiveNpcConfig.Worksite(5, 0, -3, 7, 5, 7), config.worksite());
        }
    }

    @Test
    void rereadsOnlyWhenModifiedTimeChanges() throws Exception {
        Path file = Files.writeString(dir.resolve("c.json"), "{\"anchor_radius\":3}");
        // A fixed past stamp lets the rewrite below keep exactly the same modified time.
        FileTime old = FileTime.fromMillis(1_600_000_000_000L);
        Files.setLastModifiedTime(file, old);
        assertEquals(3.0, LiveNpcConfig.load(file).anchorRadius());
        Files.writeString(file, "{\"anchor_radius\":4}");
        // The contents now say 4, but with the stamp unchanged load still returns 3.0.
        Files.setLastModifiedTime(file, old);
        assertEquals(3.0, LiveNpcConfig.load(file).anchorRadius());
        // Moving the stamp 2000 ms later makes load read the file again and return 4.0.
        Files.setLastModifiedTime(file, FileTime.fromMillis(old.toMillis() + 2000));
        assertEquals(4.0, LiveNpcConfig.load(file).anchorRadius());
    }
}
