/*
 * Drives the /craftgpt-npc commands on a live host. The tests cover spawning the two demo
 * villagers, speech bubbles and name tags, worksite reset, the repair_lantern_post job and the
 * ways it is refused or fails, protection from player damage, and auto-spawn from live_npcs.json.
 * Actors are found by entity tag, blocks are read from the overworld, and job progress is polled
 * by ticking and re-running the status command.
 */
package com.example.craftgpt.npc;

import static com.example.craftgpt.Harness.SERVICE;
import static com.example.craftgpt.Harness.run;
import static com.example.craftgpt.Harness.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.craftgpt.Harness;
import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NpcJobsTest {
    /**
     * Not final, because the auto-spawn test replaces the host after writing its config file.
     */
    private Host host = Harness.host();

    /**
     * All lines printed by one command are joined with newlines, so contains() can search across
     * them.
     */
    private String out(String line) {
        return String.join("\n", run(host, line));
    }

    /**
     * An actor carries the tag "craftgpt_actor_" plus its id. This returns null when no entity has
     * that tag.
     */
    private Villager actor(String id) {
        for (Entity entity : host.server.overworld().getAllEntities()) {
            if (entity.entityTags().contains("craftgpt_actor_" + id)) return (Villager) entity;
        }
        return null;
    }

    private Block block(int x, int y, int z) {
        return host.server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private String workUntilDone() {
        // Runs the status command before each tick and stops once it no longer reports
        // "running":true, or after 1000 ticks.
        for (int i = 0; i < 1000 && out("/craftgpt-npc work status").contains("\"running\":true"); i++) host.tick();
        return out("/craftgpt-npc work status");
    }

    @Test
    void demoSpawnsStandingActorsResetsAndReports() {
        assertTrue(out("/craftgpt-npc demo status").contains("\"ok\":false,\"spawned\":0"));
        assertTrue(out("/craftgpt-npc demo spawn").contains("\"ok\":true,\"spawned\":2"));
        Villager miner = actor("miner");
        assertEquals("Mira", miner.getName().getString());
        assertTrue(miner.isInvulnerable() && miner.isCustomNameVisible());
        assertEquals("minecraft:toolsmith", miner.getVillagerData().profession().identifier().toString());
        // The miner stands at x -2.5 on y 64.
        assertEquals(-2.5, miner.getX());
        assertEquals(64.0, miner.getY());
        // The miner's yaw is -90 and the builder's is 90. By yawToward these mean facing +x and
        // -x, so the actors at x offsets -3 and 3 face each other.
        assertEquals(-90.0F, miner.getYRot());
        assertEquals(90.0F, actor("builder").getYRot());
        // Reset removes the existing actors and spawns new entities, so the old miner is removed
        // and the new one has a different UUID.
        out("/craftgpt-npc demo reset");
        assertTrue(miner.isRemoved());
        assertNotEquals(miner.getUUID(), actor("miner").getUUID());
        // At op level 1 the command is not available, so the console reports it as unknown.
        run(host, "op 1");
        assertTrue(out("/craftgpt-npc demo status").startsWith("Unknown or incomplete command"));
    }

    @Test
    void sayShowsTheLineAndRestoresTheNameAfterTheBubble() {
        out("/craftgpt-npc demo spawn");
        // Runs of spaces in the spoken text collapse to single spaces.
        assertTrue(out("/craftgpt-npc say miner Hello   there").contains("[CraftGPT NPC] Mira: Hello there"));
        // While the bubble shows, the name tag reads "Name: ...". After 100 ticks, the default
        // bubble TTL, the plain name returns.
        assertEquals("Mira: ...", actor("miner").getCustomName().getString());
        run(host, "wait 100");
        assertEquals("Mira", actor("miner").getCustomName().getString());
        assertTrue(out("/craftgpt-npc say nobody hi").contains("CraftGPT NPC actor not found: nobody"));
    }

    @Test
    void worksiteResetClearsItAndSeedsTheRubble() {
        // The bounds are the default worksite: min (5, 64, -3) and max = min + size - 1, that is
        // (11, 68, 3).
        assertTrue(out("/craftgpt-npc worksite status").contains("\"min_x\":5,\"min_y\":64,\"min_z\":-3,\"max_x\":11,\"max_y\":68,\"max_z\":3"));
        // A stray block inside the worksite, which reset must clear.
        host.server.overworld().setBlock(new BlockPos(9, 65, 1), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        // Reset clears the area to air and seeds one dirt block of rubble at (6, 64, -2).
        assertTrue(out("/craftgpt-npc worksite reset").contains("\"seeded_rubble\":\"6,64,-2\""));
        assertEquals(Blocks.AIR, block(9, 65, 1));
        assertEquals(Blocks.DIRT, block(6, 64, -2));
    }

    @Test
    void workRepairsTheLanternPost() {
        out("/craftgpt-npc demo spawn");
        out("/craftgpt-npc worksite reset");
        assertTrue(out("/craftgpt-npc work start repair_lantern_post").contains("CraftGPT NPC work started"));
        // Nine steps complete: one mine of the rubble and four placements stacking cobblestone,
        // two oak fences and glowstone at x 8, z 0.
        assertTrue(workUntilDone().contains("\"phase\":\"completed\",\"running\":false,\"final\":true,\"action\":\"repair_lantern_post\","
            + "\"steps_total\":9,\"steps_completed\":9,\"placed\":4,\"mined\":1"));
        assertEquals(Blocks.AIR, block(6, 64, -2));
        assertEquals(Blocks.COBBLESTONE, block(8, 64, 0));
        assertEquals(Blocks.OAK_FENCE, block(8, 65, 0));
        assertEquals(Blocks.OAK_FENCE, block(8, 66, 0));
        assertEquals(Blocks.GLOWSTONE, block(8, 67, 0));
        // The final MOVE steps bring the miner back to its standing spot.
        assertEquals(-2.5, actor("miner").getX());
        // A second reset also removes the finished post.
        assertTrue(out("/craftgpt-npc worksite reset").contains("\"seeded_rubble\":\"6,64,-2\""));
        assertEquals(Blocks.AIR, block(8, 64, 0));
    }

    @Test
    void workIsRefusedOrFails() {
        // Work needs the spawned miner.
        assertTrue(out("/craftgpt-npc work start repair_lantern_post").contains("actor not found: miner"));
        out("/craftgpt-npc demo spawn");
        // Without a reset the rubble is not seeded, so plan validation refuses before any step
        // runs.
        assertTrue(out("/craftgpt-npc work start repair_lantern_post").contains("work plan invalid: mine target not seeded: 6,64,-2"));
        out("/craftgpt-npc worksite reset");
        out("/craftgpt-npc work start repair_lantern_post");
        // While a job runs, both another start and a worksite reset are refused.
        assertTrue(out("/craftgpt-npc work start repair_lantern_post").contains("work is already running"));
        assertTrue(out("/craftgpt-npc worksite reset").contains("work is already running"));
        // Occupying the post base makes the first PLACE fail with the block position in the error.
        host.server.overworld().setBlock(new BlockPos(8, 64, 0), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(workUntilDone().contains("\"error\":\"place position occupied: 8,64,0\""));
        host.server.overworld().setBlock(new BlockPos(8, 64, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        out("/craftgpt-npc worksite reset");
        out("/craftgpt-npc work start repair_lantern_post");
        // Cobblestone is not an allowed mine block, so the MINE step fails and names the block's
        // translation key.
        host.server.overworld().setBlock(new BlockPos(6, 64, -2), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(workUntilDone().contains("\"error\":\"mine block not allowed: block.minecraft.cobblestone\""));
        out("/craftgpt-npc worksite reset");
        out("/craftgpt-npc work start repair_lantern_post");
        Villager miner = actor("miner");
        // Teleporting the miner back before every tick keeps it from reaching its targets, and
        // within 901 ticks the job fails with "timeout".
        for (int i = 0; i < 901; i++) {
            miner.teleportTo(-2.5, 64, 0.5);
            host.tick();
        }
        assertTrue(out("/craftgpt-npc work status").contains("\"phase\":\"failed\"") && out("/craftgpt-npc work status").contains("\"error\":\"timeout\""));
    }

    @Test
    void testDamageLeavesHealth() {
        out("/craftgpt-npc demo spawn");
        // The test-damage command reports a refused hurt, with health staying at 20.
        assertTrue(out("/craftgpt-npc test-damage builder").contains("\"hurt_result\":false,\"health_before\":20.0,\"health_after\":20.0"));
    }

    @Test
    void playersCannotHurtActors() {
        out("/craftgpt-npc demo spawn");
        // "attack miner" is a host console line in which Steve attacks the miner. The attack is
        // cancelled and recorded as a player_attack block.
        assertTrue(out("attack miner").contains("attack on miner was cancelled"));
        assertTrue(out("/craftgpt-npc demo status").contains("\"last_damage_blocked\":\"miner protected from Steve via player_attack\""));
        // The blocked-damage event reaches the service asynchronously, so this polls for up to one
        // second.
        for (int i = 0; i < 100 && SERVICE.events().stream().noneMatch(e -> e.get("node_id").getAsString().equals("npc:miner")); i++) sleep(10);
        assertTrue(SERVICE.events().stream().anyMatch(e -> e.get("event_type").getAsString().equals("npc.damage.blocked")
            && e.getAsJsonObject("details").get("player_name").getAsString().equals("Steve")));
        Villager miner = actor("miner");
        // With invulnerability off, a damage source from the player is still refused and recorded
        // as player_damage. A generic source goes through: 20 - 2 = 18.
        miner.setInvulnerable(false);
        assertFalse(miner.hurtServer(host.server.overworld(), new DamageSource(host.player), 2.0F));
        assertTrue(out("/craftgpt-npc demo status").contains("via player_damage"));
        assertTrue(miner.hurtServer(host.server.overworld(), miner.damageSources().generic(), 2.0F));
        assertEquals(18.0F, miner.getHealth());
    }

    @Test
    void autoSpawnAtTick100AndStrayActorsGoBack() throws Exception {
        // The config lives at a fixed path, so the finally block deletes it and later hosts go
        // back to the default of no auto-spawn.
        Path config = Files.createDirectories(Path.of("/data/config/craftgpt")).resolve("live_npcs.json");
        try {
            Files.writeString(config, "{\"auto_spawn\":true}");
            // A new host is built after the file is written, so the new host loads auto_spawn
            // true.
            host = Harness.host();
            // After 99 ticks there is no actor, and the 100th tick spawns both.
            run(host, "wait 99");
            assertEquals(null, actor("miner"));
            run(host, "wait 1");
            Villager miner = actor("miner");
            // The miner is moved and turned away. Within 40 ticks it is back at x -2.5 and facing
            // -90.
            miner.teleportTo(10, 64, 10);
            miner.setYRot(0.0F);
            run(host, "wait 40");
            assertEquals(-2.5, miner.getX());
            assertEquals(-90.0F, miner.getYRot());
            assertTrue(actor("builder") != null);
        } finally {
            Files.delete(config);
        }
    }
}
