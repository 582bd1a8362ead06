/*
 * Unit checks of LiveNpcManager's static rules without running a world. They cover worksite bounds
 * from a min corner and a size, the inclusive bounds test, which block states may be placed or
 * mined, the ordered steps of the lantern-post repair plan, and yaw toward a target point.
 */
package com.example.craftgpt.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NpcRulesTest {
    /**
     * Bounds are built from the given min corner and the Worksite's sizes. The Worksite offsets
     * are zero here, and the expected result depends only on the corner and sizes.
     */
    private static final LiveNpcManager.WorksiteBounds BOUNDS =
        LiveNpcManager.worksiteBoundsFromMin(new BlockPos(5, 64, -3), new LiveNpcConfig.Worksite(0, 0, 0, 7, 5, 7));

    @Test
    void worksiteBoundsComeFromTheConfiguredSize() {
        // max = min + size - 1 on each axis: 5+7-1 = 11, 64+5-1 = 68, -3+7-1 = 3.
        assertEquals(new LiveNpcManager.WorksiteBounds(5, 64, -3, 11, 68, 3), BOUNDS);
        // Sizes of 0 and -1 still give a one-block area, with max equal to min.
        assertEquals(new LiveNpcManager.WorksiteBounds(1, 2, 3, 1, 2, 3),
            LiveNpcManager.worksiteBoundsFromMin(new BlockPos(1, 2, 3), new LiveNpcConfig.Worksite(0, 0, 0, 0, -1, 0)));
    }

    @Test
    void workPlanValidationRules() {
        // The max corner itself is inside, so both ends are inclusive.
        assertTrue(LiveNpcManager.insideWorksite(new BlockPos(11, 68, 3), BOUNDS));
        assertFalse(LiveNpcManager.insideWorksite(new BlockPos(12, 64, 0), BOUNDS));
        // y 63 is one below the minimum, so it is outside.
        assertFalse(LiveNpcManager.insideWorksite(new BlockPos(5, 63, -3), BOUNDS));
        assertTrue(LiveNpcManager.isAllowedPlacement(Blocks.OAK_FENCE.defaultBlockState()));
        assertFalse(LiveNpcManager.isAllowedPlacement(Blocks.DIRT.defaultBlockState()));
        // A null state is refused rather than failing.
        assertFalse(LiveNpcManager.isAllowedPlacement(null));
        assertTrue(LiveNpcManager.isAllowedMineBlock(Blocks.COARSE_DIRT.defaultBlockState()));
        assertFalse(LiveNpcManager.isAllowedMineBlock(Blocks.AIR.defaultBlockState()));
        // Glowstone may be placed but not mined, and air is never a mine target.
        assertFalse(LiveNpcManager.isAllowedMineBlock(Blocks.GLOWSTONE.defaultBlockState()));
    }

    @Test
    void repairPlanMinesThenBuildsThePostThenReturns() {
        List<LiveNpcManager.WorkStep> steps = LiveNpcManager.repairLanternPostSteps("m", "b", BOUNDS);
        // "m" moves and mines the rubble, "b" moves and places four blocks, then "m" and "b" each
        // move back.
        assertEquals("m MOVE,m MINE,b MOVE,b PLACE,b PLACE,b PLACE,b PLACE,m MOVE,b MOVE", String.join(",",
            steps.stream().map(step -> step.actorId() + " " + step.type()).toList()));
        assertEquals(new BlockPos(6, 64, -2), steps.get(1).blockPos());
        // The fourth placement, at step index 6, is the top of the post at y 67. The base
        // cobblestone is three blocks below, at y 64.
        assertEquals(new BlockPos(8, 67, 0), steps.get(6).blockPos());
        assertEquals(List.of(Blocks.COBBLESTONE, Blocks.OAK_FENCE, Blocks.OAK_FENCE, Blocks.GLOWSTONE),
            steps.subList(3, 7).stream().map(step -> step.blockState().getBlock()).toList());
        for (LiveNpcManager.WorkStep step : steps) {
            // Every step target, move targets included, rounds down to a block inside the
            // worksite.
            assertTrue(LiveNpcManager.insideWorksite(BlockPos.containing(step.target()), BOUNDS));
        }
    }

    @Test
    void yawTowardFacesTheTarget() {
        // Yaw 0 faces +z, -90 faces +x and 90 faces -x. Facing -z may come out as 180 or -180, and
        // a target at the same point gives 0.
        assertEquals(0.0F, LiveNpcManager.yawToward(0, 0, 0, 1));
        assertEquals(-90.0F, LiveNpcManager.yawToward(0, 0, 1, 0));
        assertEquals(90.0F, LiveNpcManager.yawToward(0, 0, -1, 0));
        assertEquals(180.0F, Math.abs(LiveNpcManager.yawToward(0, 0, 0, -1)));
        assertEquals(0.0F, LiveNpcManager.yawToward(2, 2, 2, 2));
    }
}
