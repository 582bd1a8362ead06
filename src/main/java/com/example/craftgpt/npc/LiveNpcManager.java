/*
 * Runs a set of server-side villager NPCs described by LiveNpcConfig, placed at anchors worked out
 * from the overworld respawn point. Admin commands spawn or reset them, make them speak, and start
 * a scripted two-actor job inside a bounded worksite. The server tick handler drives everything
 * else. Each tick it expires speech labels and advances the running job, at tick 100 it may spawn
 * the demo, and every 40 ticks it pulls idle villagers back to their stored anchors. Managed
 * villagers are found by a tag and identified by an actor id kept in their persistent data. Static
 * fields hold the current job, the last job status, speech labels and the last blocked-damage
 * message, and both commands and ticks read and write them.
 */
package com.example.craftgpt.npc;

import com.example.craftgpt.OllamaClient;
import com.example.craftgpt.network.NpcSpeechBubblePayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class LiveNpcManager {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Actor ids are 1 to 64 characters of lowercase letters, digits, underscore or hyphen, and must
   * start with a letter or digit. validateActorId trims and lowercases before matching, so " Bob"
   * passes as "bob". professionKey reuses this pattern for profession names.
   */
  private static final Pattern SAFE_ACTOR_ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");
  /**
   * Every managed villager carries this tag, and isManagedNpc checks only the tag. Removal,
   * anchoring and damage blocking therefore act on any villager that has it, whatever its actor
   * id.
   */
  private static final String DEMO_TAG = "craftgpt_live_npc";
  private static final String ACTOR_TAG_PREFIX = "craftgpt_actor_";
  /**
   * These persistent-data keys let anchorVillagers read each villager's home position from the
   * entity itself instead of recomputing it from config.
   */
  private static final String ACTOR_KEY = "CraftGPTActorId";
  private static final String ANCHOR_X_KEY = "CraftGPTAnchorX";
  private static final String ANCHOR_Y_KEY = "CraftGPTAnchorY";
  private static final String ANCHOR_Z_KEY = "CraftGPTAnchorZ";
  /**
   * The name-tag label budget. When it is exceeded, clamp keeps the first 37 characters and
   * appends "...".
   */
  private static final int SPEECH_LABEL_MAX_CHARS = 40;
  private static final int SPEECH_TEXT_MAX_CHARS = 360;
  /**
   * One radius serves both the speech packet and the chat fallback. The chat loop compares squared
   * distances against 9216.
   */
  private static final double SPEECH_RADIUS = 96.0;
  private static final String WORK_ACTION_REPAIR_LANTERN = "repair_lantern_post";
  /**
   * A 3-block walk at this speed takes about 17 ticks of moveToward calls.
   */
  private static final double WORK_STEP_BLOCKS_PER_TICK = 0.18;
  private static final int WORK_ACTION_DELAY_TICKS = 12;
  /**
   * 900 ticks, or 45 seconds at 20 ticks per second. It is measured from job start, not per step.
   */
  private static final int WORK_TIMEOUT_TICKS = 20 * 45;
  /**
   * Keyed by entity UUID. say adds or replaces entries, and expireSpeechLabels removes them once
   * their expiry tick is reached.
   */
  private static final Map<UUID, SpeechLabel> ACTIVE_SPEECH_LABELS = new ConcurrentHashMap<>();
  /**
   * At most one job exists at a time. The field is non-null only between startWork and finishWork.
   */
  private static ActiveWork currentWork;
  /**
   * Progress snapshot that is replaced on start, after each tick's step work, and at finish.
   * Callers receive a deep copy of it.
   */
  private static JsonObject lastWorkStatus = idleWorkStatus("idle");
  private static String lastDamageBlocked = "";

  private LiveNpcManager() {}

  /**
   * Every command in the tree needs permission level 2. Each branch ends in a method that returns
   * 1 on success or 0 on failure as the command result. Actor ids are single words, while say text
   * takes the rest of the input.
   */
  public static void registerCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(Commands.literal("craftgpt-npc")
        .requires(src -> hasPermission(src, 2))
        .then(Commands.literal("demo")
            .then(Commands.literal("spawn")
                .executes(ctx -> spawnDemo(ctx.getSource(), false)))
            .then(Commands.literal("reset")
                .executes(ctx -> spawnDemo(ctx.getSource(), true)))
            .then(Commands.literal("status")
                .executes(ctx -> status(ctx.getSource()))))
        .then(Commands.literal("say")
            .then(Commands.argument("actor_id", StringArgumentType.word())
                .then(Commands.argument("text", StringArgumentType.greedyString())
                    .executes(ctx -> say(ctx.getSource(),
                        StringArgumentType.getString(ctx, "actor_id"),
                        StringArgumentType.getString(ctx, "text"))))))
        .then(Commands.literal("worksite")
            .then(Commands.literal("status")
                .executes(ctx -> worksiteStatus(ctx.getSource())))
            .then(Commands.literal("reset")
                .executes(ctx -> worksiteReset(ctx.getSource()))))
        .then(Commands.literal("work")
            .then(Commands.literal("status")
                .executes(ctx -> workStatus(ctx.getSource())))
            .then(Commands.literal("start")
                .then(Commands.literal(WORK_ACTION_REPAIR_LANTERN)
                    .executes(ctx -> startWork(ctx.getSource(), WORK_ACTION_REPAIR_LANTERN)))))
        .then(Commands.literal("test-damage")
            .then(Commands.argument("actor_id", StringArgumentType.word())
                .executes(ctx -> testDamage(ctx.getSource(), StringArgumentType.getString(ctx, "actor_id"))))));
  }

  public static void onServerTick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    // Config is loaded once per tick and passed down, so all steps in one tick see the same
    // values.
    LiveNpcConfig config = LiveNpcConfig.load();
    // Labels are expired before work advances, so a finished speech restores the villager's name
    // even on a tick when a step runs.
    expireSpeechLabels(server, config);
    tickWork(server, config);
    // The equality check matches exactly one tick count, about 5 seconds in at 20 ticks per
    // second, so auto-spawn happens once per run.
    if (config.autoSpawn() && server.getTickCount() == 100) {
      ensureDemo(server, config, false);
    }
    // Anchoring runs every 40 ticks, that is every 2 seconds.
    if (server.getTickCount() % 40 == 0) {
      anchorVillagers(server, config);
    }
  }

  public static void onPlayerAttack(AttackEntityEvent event) {
    if (!isManagedNpc(event.getTarget())) {
      return;
    }
    String actorId = actorId(event.getTarget());
    // The attack is cancelled before the blocked-damage event is published, so publishing has no
    // effect on whether the hit lands.
    event.setCanceled(true);
    recordDamageBlocked(actorId, event.getEntity().getName().getString(), "player_attack");
  }

  public static void onIncomingDamage(LivingIncomingDamageEvent event) {
    if (!isManagedNpc(event.getEntity())) {
      return;
    }
    Entity source = event.getSource().getEntity();
    // Only damage whose source entity is a player is cancelled here. Fall, mob or generic damage
    // passes through this handler and is left to the invulnerable flag set in configureVillager.
    if (source instanceof Player player) {
      event.setCanceled(true);
      event.setAmount(0.0F);
      recordDamageBlocked(actorId(event.getEntity()), player.getName().getString(), "player_damage");
    }
  }

  /**
   * With reset true, ensureDemo discards every managed villager before respawning, which gives
   * fresh entities with new UUIDs.
   */
  private static int spawnDemo(CommandSourceStack source, boolean reset) {
    LiveNpcConfig config = LiveNpcConfig.load();
    JsonObject status = ensureDemo(source.getServer(), config, reset);
    source.sendSuccess(() -> Component.literal("CraftGPT NPC status: " + status), false);
    return 1;
  }

  private static int worksiteStatus(CommandSourceStack source) {
    LiveNpcConfig config = LiveNpcConfig.load();
    ServerLevel level = source.getServer().overworld();
    JsonObject status = new JsonObject();
    status.addProperty("ok", true);
    status.add("worksite", worksiteJson(worksiteBounds(level, config)));
    status.add("work", activeOrLastWorkStatus());
    source.sendSuccess(() -> Component.literal("CraftGPT NPC worksite status: " + status), false);
    return 1;
  }

  private static int workStatus(CommandSourceStack source) {
    LiveNpcConfig config = LiveNpcConfig.load();
    ServerLevel level = source.getServer().overworld();
    JsonObject status = new JsonObject();
    status.addProperty("ok", true);
    status.add("worksite", worksiteJson(worksiteBounds(level, config)));
    status.add("work", activeOrLastWorkStatus());
    source.sendSuccess(() -> Component.literal("CraftGPT NPC work status: " + status), false);
    return 1;
  }

  /**
   * Refuses while a job runs, because clearing the box would wipe blocks the job is mining or
   * placing.
   */
  private static int worksiteReset(CommandSourceStack source) {
    if (currentWork != null && currentWork.running()) {
      source.sendFailure(Component.literal("CraftGPT NPC work is already running."));
      return 0;
    }
    LiveNpcConfig config = LiveNpcConfig.load();
    ServerLevel level = source.getServer().overworld();
    WorksiteBounds bounds = worksiteBounds(level, config);
    // The corner chunks are forced loaded before the writes so setBlock targets loaded chunks.
    forceLoadWorksite(level, bounds);
    clearWorksite(level, bounds);
    BlockPos rubble = rubblePos(bounds);
    // Seeding dirt at the rubble position makes the MINE step's check pass, since
    // validateWorkSteps requires dirt, coarse dirt or grass block there. Without a reset,
    // startWork can fail with "mine target not seeded".
    level.setBlock(rubble, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
    lastWorkStatus = idleWorkStatus("worksite_reset");
    JsonObject status = new JsonObject();
    status.addProperty("ok", true);
    status.add("worksite", worksiteJson(bounds));
    status.addProperty("seeded_rubble", blockPosText(rubble));
    status.add("work", lastWorkStatus);
    source.sendSuccess(() -> Component.literal("CraftGPT NPC worksite reset: " + status), false);
    return 1;
  }

  /**
   * Checks run in order: the action name, no job running, every configured actor present, then the
   * plan. The first failure returns 0 without creating a job.
   */
  private static int startWork(CommandSourceStack source, String action) {
    if (!WORK_ACTION_REPAIR_LANTERN.equals(action)) {
      source.sendFailure(Component.literal("CraftGPT NPC unknown work action: " + action));
      return 0;
    }
    if (currentWork != null && currentWork.running()) {
      source.sendFailure(Component.literal("CraftGPT NPC work is already running."));
      return 0;
    }
    MinecraftServer server = source.getServer();
    LiveNpcConfig config = LiveNpcConfig.load();
    ServerLevel level = server.overworld();
    WorksiteBounds bounds = worksiteBounds(level, config);
    forceLoadWorksite(level, bounds);
    for (LiveNpcConfig.Actor actor : config.actors()) {
      Optional<Villager> villager = findActor(level, actor.id());
      if (villager.isEmpty()) {
        source.sendFailure(Component.literal("CraftGPT NPC actor not found: " + actor.id()));
        return 0;
      }
    }
    // actorA always mines and actorB always builds. These are passed as ids, so an actor that
    // vanishes mid-job fails its own step in tickWork.
    List<WorkStep> steps = repairLanternPostSteps(config.actorA().id(), config.actorB().id(), bounds);
    Optional<String> invalidPlan = validateWorkSteps(level, bounds, steps);
    if (invalidPlan.isPresent()) {
      source.sendFailure(Component.literal("CraftGPT NPC work plan invalid: " + invalidPlan.get()));
      return 0;
    }
    // nextStepTick starts at the start tick, so the first step can run on the next server tick.
    currentWork = new ActiveWork(action, bounds, steps, server.getTickCount());
    lastWorkStatus = currentWork.toJson(server.getTickCount(), false);
    JsonObject status = new JsonObject();
    status.addProperty("ok", true);
    status.add("worksite", worksiteJson(bounds));
    status.add("work", lastWorkStatus);
    source.sendSuccess(() -> Component.literal("CraftGPT NPC work started: " + status), false);
    return 1;
  }

  /**
   * Does at most one step's work per tick. A move repeats on each tick until arrival, while mine
   * and place finish in a single tick. After any step completes, the next one waits
   * WORK_ACTION_DELAY_TICKS.
   */
  private static void tickWork(MinecraftServer server, LiveNpcConfig config) {
    ActiveWork work = currentWork;
    if (work == null || !work.running()) {
      return;
    }
    ServerLevel level = server.overworld();
    int tick = server.getTickCount();
    // The timeout is checked before the delay gate, so a move that never arrives still ends. A job
    // started at tick 1000 fails at tick 1901.
    if (tick - work.startedTick() > WORK_TIMEOUT_TICKS) {
      finishWork(server, config, work.fail("timeout"));
      return;
    }
    if (tick < work.nextStepTick()) {
      return;
    }
    WorkStep step = work.currentStep();
    // A null step means the cursor passed the last step. Completion is therefore detected on the
    // first tick after the final step's delay.
    if (step == null) {
      finishWork(server, config, work.complete());
      return;
    }
    Optional<Villager> villager = findActor(level, step.actorId());
    if (villager.isEmpty()) {
      finishWork(server, config, work.fail("missing actor " + step.actorId()));
      return;
    }
    Villager actor = villager.get();
    switch (step.type()) {
      case MOVE, RETURN -> {
        // advance is called only on arrival. Until then the same move step runs again next tick.
        if (moveToward(actor, step.target())) {
          work.advance(tick + WORK_ACTION_DELAY_TICKS);
        }
      }
      case MINE -> {
        Optional<String> error = mineWorkBlock(level, actor, work.bounds(), step.blockPos());
        if (error.isPresent()) {
          finishWork(server, config, work.fail(error.get()));
          return;
        }
        // The nested class's private counters are reachable from here, and they feed the placed
        // and mined fields in the JSON.
        work.mined++;
        work.advance(tick + WORK_ACTION_DELAY_TICKS);
      }
      case PLACE -> {
        Optional<String> error = placeWorkBlock(level, actor, work.bounds(), step.blockPos(), step.blockState());
        if (error.isPresent()) {
          finishWork(server, config, work.fail(error.get()));
          return;
        }
        work.placed++;
        work.advance(tick + WORK_ACTION_DELAY_TICKS);
      }
    }
    // Reached after any step work that did not fail, including a move that has not yet arrived, so
    // the age and current step in the snapshot stay fresh.
    lastWorkStatus = work.toJson(tick, false);
  }

  /**
   * Runs for both completed and failed jobs. Every configured actor that can be found is snapped
   * back to its anchor and fully reconfigured before the final status is stored with final set to
   * true and the job is dropped.
   */
  private static void finishWork(MinecraftServer server, LiveNpcConfig config, ActiveWork work) {
    ServerLevel level = server.overworld();
    for (LiveNpcConfig.Actor actor : config.actors()) {
      findActor(level, actor.id()).ifPresent(villager -> configureVillager(level, villager, actor,
          anchorFor(level, actor), yawForActor(level, config, actor)));
    }
    lastWorkStatus = work.toJson(server.getTickCount(), true);
    currentWork = null;
  }

  /**
   * Returns true only once within 0.12 blocks, snapping exactly onto the target. Otherwise it
   * moves along the straight 3D line by min(0.18, distance) with snapTo, which sets the position
   * directly, so terrain and collisions are not consulted. From 1.0 away, five calls leave 0.10,
   * and the sixth snaps and returns true.
   */
  private static boolean moveToward(Villager villager, Vec3 target) {
    Vec3 current = villager.position();
    double distance = current.distanceTo(target);
    if (distance <= 0.12) {
      villager.snapTo(target.x(), target.y(), target.z(), yawToward(current, target), 0.0F);
      applyFacing(villager, yawToward(current, target));
      return true;
    }
    Vec3 next = current.add(target.subtract(current).normalize().scale(Math.min(WORK_STEP_BLOCKS_PER_TICK, distance)));
    float yaw = yawToward(current, target);
    villager.snapTo(next.x(), next.y(), next.z(), yaw, 0.0F);
    applyFacing(villager, yaw);
    return false;
  }

  /**
   * Bounds and block type are checked again at execution time, since the world can change after
   * validation. The block is then set straight to air, so nothing drops.
   */
  private static Optional<String> mineWorkBlock(ServerLevel level, Villager villager, WorksiteBounds bounds, BlockPos pos) {
    if (!insideWorksite(pos, bounds)) {
      return Optional.of("mine position outside worksite: " + blockPosText(pos));
    }
    BlockState existing = level.getBlockState(pos);
    if (!isAllowedMineBlock(existing)) {
      return Optional.of("mine block not allowed: " + existing.getBlock().getDescriptionId());
    }
    faceBlock(villager, pos);
    villager.swing(InteractionHand.MAIN_HAND);
    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    return Optional.empty();
  }

  /**
   * An existing block of the same type is accepted and overwritten, so repeating a placement
   * succeeds. Any other non-air block rejects the step.
   */
  private static Optional<String> placeWorkBlock(ServerLevel level, Villager villager, WorksiteBounds bounds, BlockPos pos, BlockState state) {
    if (!insideWorksite(pos, bounds)) {
      return Optional.of("place position outside worksite: " + blockPosText(pos));
    }
    if (!isAllowedPlacement(state)) {
      return Optional.of("place block not allowed: " + state.getBlock().getDescriptionId());
    }
    BlockState existing = level.getBlockState(pos);
    if (!existing.isAir() && existing.getBlock() != state.getBlock()) {
      return Optional.of("place position occupied: " + blockPosText(pos));
    }
    faceBlock(villager, pos);
    villager.swing(InteractionHand.MAIN_HAND);
    level.setBlock(pos, state, Block.UPDATE_ALL);
    return Optional.empty();
  }

  /**
   * Returns the first problem found, checked step by step. Move targets are tested by the block
   * containing them. Mine targets must hold an allowed block now. Place targets are checked only
   * for bounds and block type, because placeWorkBlock checks occupancy later.
   */
  private static Optional<String> validateWorkSteps(ServerLevel level, WorksiteBounds bounds, List<WorkStep> steps) {
    for (WorkStep step : steps) {
      if ((step.type() == WorkStepType.MOVE || step.type() == WorkStepType.RETURN)
          && step.target() != null
          && !insideWorksite(BlockPos.containing(step.target()), bounds)) {
        return Optional.of("move outside worksite");
      }
      // Move steps carry no block position, so only the target check above applies to them.
      if (step.blockPos() == null) {
        continue;
      }
      if (!insideWorksite(step.blockPos(), bounds)) {
        return Optional.of(step.type().name().toLowerCase() + " outside worksite: " + blockPosText(step.blockPos()));
      }
      if (step.type() == WorkStepType.PLACE && !isAllowedPlacement(step.blockState())) {
        return Optional.of("placement block not allowed");
      }
      if (step.type() == WorkStepType.MINE && !isAllowedMineBlock(level.getBlockState(step.blockPos()))) {
        return Optional.of("mine target not seeded: " + blockPosText(step.blockPos()));
      }
    }
    return Optional.empty();
  }

  /**
   * Builds a fixed nine-step plan. The miner walks to the block south of the rubble and mines it.
   * The builder walks to the block east of the base and stacks cobblestone, two fences and
   * glowstone. Then both walk to the minX and maxX corners at minZ. With min 0,64,0 and size 8,
   * the rubble is at 1,64,1 and the mine spot at 1.5,64,2.5. The base is 3,64,3 and the build spot
   * 4.5,64,3.5. The post reaches y 67, so sizeY below 4 fails validation.
   */
  static List<WorkStep> repairLanternPostSteps(String minerActorId, String builderActorId, WorksiteBounds bounds) {
    BlockPos rubble = rubblePos(bounds);
    BlockPos base = lanternBasePos(bounds);
    Vec3 mineSpot = Vec3.atBottomCenterOf(rubble.south());
    Vec3 buildSpot = Vec3.atBottomCenterOf(base.east());
    return List.of(
        WorkStep.move(minerActorId, mineSpot),
        WorkStep.mine(minerActorId, rubble),
        WorkStep.move(builderActorId, buildSpot),
        WorkStep.place(builderActorId, base, Blocks.COBBLESTONE.defaultBlockState()),
        WorkStep.place(builderActorId, base.above(), Blocks.OAK_FENCE.defaultBlockState()),
        WorkStep.place(builderActorId, base.above(2), Blocks.OAK_FENCE.defaultBlockState()),
        WorkStep.place(builderActorId, base.above(3), Blocks.GLOWSTONE.defaultBlockState()),
        WorkStep.move(minerActorId, Vec3.atBottomCenterOf(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()))),
        WorkStep.move(builderActorId, Vec3.atBottomCenterOf(new BlockPos(bounds.maxX(), bounds.minY(), bounds.minZ())))
    );
  }

  /**
   * Sizes below 1 become 1 so max never falls below min. Max is inclusive: min x 10 with sizeX 8
   * gives maxX 17.
   */
  static WorksiteBounds worksiteBoundsFromMin(BlockPos min, LiveNpcConfig.Worksite worksite) {
    return new WorksiteBounds(
        min.getX(),
        min.getY(),
        min.getZ(),
        min.getX() + Math.max(1, worksite.sizeX()) - 1,
        min.getY() + Math.max(1, worksite.sizeY()) - 1,
        min.getZ() + Math.max(1, worksite.sizeZ()) - 1);
  }

  /**
   * X and Z are offset from the respawn point, or from the origin when that point is not in the
   * overworld. Offsets are rounded to whole blocks. Y is the surface height at the min corner's
   * column plus offsetY. Bounds are recomputed on each call, so terrain changes at that column
   * move the box.
   */
  private static WorksiteBounds worksiteBounds(ServerLevel level, LiveNpcConfig config) {
    LiveNpcConfig.Worksite worksite = config.worksite();
    BlockPos spawn = level.getLevelData().getRespawnData().dimension().equals(Level.OVERWORLD)
        ? level.getLevelData().getRespawnData().pos()
        : BlockPos.ZERO;
    int minX = spawn.getX() + (int) Math.round(worksite.offsetX());
    int minZ = spawn.getZ() + (int) Math.round(worksite.offsetZ());
    BlockPos sample = new BlockPos(minX, spawn.getY(), minZ);
    BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample);
    int minY = surface.getY() + (int) Math.round(worksite.offsetY());
    return worksiteBoundsFromMin(new BlockPos(minX, minY, minZ), worksite);
  }

  /**
   * All six faces are inclusive, matching the inclusive max from worksiteBoundsFromMin.
   */
  static boolean insideWorksite(BlockPos pos, WorksiteBounds bounds) {
    return pos.getX() >= bounds.minX() && pos.getX() <= bounds.maxX()
        && pos.getY() >= bounds.minY() && pos.getY() <= bounds.maxY()
        && pos.getZ() >= bounds.minZ() && pos.getZ() <= bounds.maxZ();
  }

  /**
   * These three blocks are exactly the ones the lantern post plan places. Null is rejected.
   */
  static boolean isAllowedPlacement(BlockState state) {
    if (state == null) {
      return false;
    }
    Block block = state.getBlock();
    return block == Blocks.COBBLESTONE || block == Blocks.OAK_FENCE || block == Blocks.GLOWSTONE;
  }

  /**
   * Null is rejected rather than treated as air.
   */
  static boolean isAllowedMineBlock(BlockState state) {
    if (state == null) {
      return false;
    }
    Block block = state.getBlock();
    return block == Blocks.DIRT || block == Blocks.COARSE_DIRT || block == Blocks.GRASS_BLOCK;
  }

  /**
   * Overwrites every block in the box with air, including blocks players placed there. An 8x8x8
   * box means 512 setBlock calls.
   */
  private static void clearWorksite(ServerLevel level, WorksiteBounds bounds) {
    for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
      for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
          level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
      }
    }
  }

  /**
   * Forces and loads the chunks holding the min and max corners.
   */
  private static void forceLoadWorksite(ServerLevel level, WorksiteBounds bounds) {
    ChunkPos min = chunkFor(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()));
    ChunkPos max = chunkFor(new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()));
    level.setChunkForced(min.x(), min.z(), true);
    level.setChunkForced(max.x(), max.z(), true);
    level.getChunk(min.x(), min.z());
    level.getChunk(max.x(), max.z());
  }

  /**
   * A running job is serialized with tick 0, which leaves out age_ticks. A stored status is
   * deep-copied so callers that embed it cannot change lastWorkStatus.
   */
  private static JsonObject activeOrLastWorkStatus() {
    ActiveWork work = currentWork;
    if (work != null) {
      return work.toJson(0, false);
    }
    return lastWorkStatus == null ? idleWorkStatus("idle") : lastWorkStatus.deepCopy();
  }

  /**
   * Same keys as ActiveWork.toJson except final, the tick fields and the current step fields, so
   * status readers get the same key set whether or not a job has ever run.
   */
  private static JsonObject idleWorkStatus(String phase) {
    JsonObject status = new JsonObject();
    status.addProperty("phase", phase);
    status.addProperty("running", false);
    status.addProperty("action", "");
    status.addProperty("steps_total", 0);
    status.addProperty("steps_completed", 0);
    status.addProperty("placed", 0);
    status.addProperty("mined", 0);
    return status;
  }

  private static JsonObject worksiteJson(WorksiteBounds bounds) {
    JsonObject out = new JsonObject();
    out.addProperty("min_x", bounds.minX());
    out.addProperty("min_y", bounds.minY());
    out.addProperty("min_z", bounds.minZ());
    out.addProperty("max_x", bounds.maxX());
    out.addProperty("max_y", bounds.maxY());
    out.addProperty("max_z", bounds.maxZ());
    // The size fields add one because both corners are inclusive.
    out.addProperty("size_x", bounds.maxX() - bounds.minX() + 1);
    out.addProperty("size_y", bounds.maxY() - bounds.minY() + 1);
    out.addProperty("size_z", bounds.maxZ() - bounds.minZ() + 1);
    return out;
  }

  /**
   * One block in from the min corner on X and Z at floor level. It lies inside the box only when
   * sizeX and sizeZ are at least 2.
   */
  static BlockPos rubblePos(WorksiteBounds bounds) {
    return new BlockPos(bounds.minX() + 1, bounds.minY(), bounds.minZ() + 1);
  }

  /**
   * Offsets are capped at the box extent. A width of 8 gives +3 and a width of 2 gives +1, which
   * keeps the base inside the box but can put it on the rubble.
   */
  static BlockPos lanternBasePos(WorksiteBounds bounds) {
    return new BlockPos(bounds.minX() + Math.min(3, bounds.maxX() - bounds.minX()),
        bounds.minY(),
        bounds.minZ() + Math.min(3, bounds.maxZ() - bounds.minZ()));
  }

  private static void faceBlock(Villager villager, BlockPos pos) {
    Vec3 target = Vec3.atCenterOf(pos);
    // Only yaw changes; pitch is left as it is.
    applyFacing(villager, yawToward(villager.position(), target));
  }

  private static String blockPosText(BlockPos pos) {
    return pos.getX() + "," + pos.getY() + "," + pos.getZ();
  }

  private static int status(CommandSourceStack source) {
    JsonObject status = statusJson(source.getServer(), LiveNpcConfig.load());
    source.sendSuccess(() -> Component.literal("CraftGPT NPC status: " + status), false);
    return 1;
  }

  /**
   * Speech is flattened to one line and clamped to 360 characters. The speaker is the configured
   * display name, or failing that the entity's current custom name (which may still be an earlier
   * "name: ..." label), or failing that the id. The TTL is at least 40 ticks.
   */
  private static int say(CommandSourceStack source, String actorId, String text) {
    String safeActorId = validateActorId(actorId);
    ServerLevel level = source.getServer().overworld();
    Optional<Villager> villager = findActor(level, safeActorId);
    if (villager.isEmpty()) {
      source.sendFailure(Component.literal("CraftGPT NPC actor not found: " + safeActorId));
      return 0;
    }
    Villager entity = villager.get();
    LiveNpcConfig config = LiveNpcConfig.load();
    String message = clamp(cleanSpeech(text), SPEECH_TEXT_MAX_CHARS);
    String speaker = actorDisplayName(config, safeActorId).orElse(entity.getCustomName() == null
        ? safeActorId
        : entity.getCustomName().getString());
    int ttlTicks = Math.max(40, config.bubbleTtlTicks());
    // Passing null as the excluded player sends the packet to every player within the radius.
    PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(), SPEECH_RADIUS,
        new NpcSpeechBubblePayload(entity.getUUID(), safeActorId, speaker, message, ttlTicks));
    // The chat and name-tag fallback runs as well as the packet, so players whose clients do not
    // handle the payload still see the speech.
    showServerFallbackSpeech(source.getServer(), level, entity, config, safeActorId, speaker, message, ttlTicks);
    source.sendSuccess(() -> Component.literal("CraftGPT NPC speech: " + safeActorId + " -> " + message), false);
    return 1;
  }

  /**
   * Swaps the name tag for a short "speaker: ..." label and sends the full line in chat to players
   * in range. The stored label records the name to restore and the expiry tick. Speaking again
   * replaces the entry, which pushes the expiry later.
   */
  private static void showServerFallbackSpeech(MinecraftServer server, ServerLevel level, Villager entity,
      LiveNpcConfig config, String actorId, String speaker, String message, int ttlTicks) {
    String displayName = actorDisplayName(config, actorId).orElse(speaker);
    String label = clamp(speaker + ": ...", SPEECH_LABEL_MAX_CHARS);
    ACTIVE_SPEECH_LABELS.put(entity.getUUID(), new SpeechLabel(displayName, server.getTickCount() + ttlTicks));
    entity.setCustomName(Component.literal(label));
    entity.setCustomNameVisible(true);
    Component chatLine = Component.literal("[CraftGPT NPC] " + speaker + ": " + message);
    int receivers = 0;
    double radiusSqr = SPEECH_RADIUS * SPEECH_RADIUS;
    for (ServerPlayer player : level.players()) {
      if (player.distanceToSqr(entity) <= radiusSqr) {
        player.sendSystemMessage(chatLine, false);
        receivers++;
      }
    }
    LOGGER.info("CraftGPT NPC speech actor={} speaker={} receivers={} text={}", actorId, speaker, receivers, message);
  }

  /**
   * Expired entries are removed whether or not their villager can be found. A name is restored
   * only for a managed villager still in the overworld, and the configured display name takes
   * precedence over the stored one.
   */
  private static void expireSpeechLabels(MinecraftServer server, LiveNpcConfig config) {
    if (ACTIVE_SPEECH_LABELS.isEmpty()) {
      return;
    }
    ServerLevel level = server.overworld();
    int tick = server.getTickCount();
    ACTIVE_SPEECH_LABELS.entrySet().removeIf(entry -> {
      SpeechLabel label = entry.getValue();
      if (label.expiresAtTick() > tick) {
        return false;
      }
      Entity entity = level.getEntity(entry.getKey());
      if (entity instanceof Villager villager && isManagedNpc(villager)) {
        String actorId = actorId(villager);
        String restoreName = actorDisplayName(config, actorId).orElse(label.displayName());
        villager.setCustomName(Component.literal(restoreName));
        villager.setCustomNameVisible(true);
      }
      return true;
    });
  }

  /**
   * Linear search by exact id; ids missing from config give empty.
   */
  private static Optional<String> actorDisplayName(LiveNpcConfig config, String actorId) {
    for (LiveNpcConfig.Actor actor : config.actors()) {
      if (actor.id().equals(actorId)) {
        return Optional.of(actor.displayName());
      }
    }
    return Optional.empty();
  }

  /**
   * Applies 4 points of generic damage. That source has no player entity, so onIncomingDamage does
   * not cancel it, and the result depends on the invulnerable flag. Health before and after are
   * read around the call to show the effect.
   */
  private static int testDamage(CommandSourceStack source, String actorId) {
    String safeActorId = validateActorId(actorId);
    ServerLevel level = source.getServer().overworld();
    Optional<Villager> villager = findActor(level, safeActorId);
    if (villager.isEmpty()) {
      source.sendFailure(Component.literal("CraftGPT NPC actor not found: " + safeActorId));
      return 0;
    }
    Villager entity = villager.get();
    float before = entity.getHealth();
    boolean hurt = entity.hurtServer(level, entity.damageSources().generic(), 4.0F);
    float after = entity.getHealth();
    JsonObject result = new JsonObject();
    result.addProperty("actor_id", safeActorId);
    result.addProperty("hurt_result", hurt);
    result.addProperty("health_before", before);
    result.addProperty("health_after", after);
    result.addProperty("invulnerable", true);
    source.sendSuccess(() -> Component.literal("CraftGPT NPC damage test: " + result), false);
    return 1;
  }

  /**
   * Anchor chunks are forced loaded first so that findActor, which scans loaded entities, can see
   * villagers there. Found actors are reconfigured in place and missing ones spawned, so repeated
   * calls do not create duplicates.
   */
  private static JsonObject ensureDemo(MinecraftServer server, LiveNpcConfig config, boolean reset) {
    ServerLevel level = server.overworld();
    for (LiveNpcConfig.Actor actor : config.actors()) {
      forceLoadAnchor(level, anchorFor(level, actor));
    }
    if (reset) {
      removeDemo(level);
    }
    for (LiveNpcConfig.Actor actor : config.actors()) {
      Optional<Villager> existing = findActor(level, actor.id());
      if (existing.isPresent()) {
        configureVillager(level, existing.get(), actor, anchorFor(level, actor), yawForActor(level, config, actor));
      } else {
        spawnActor(level, config, actor);
      }
    }
    return statusJson(server, config);
  }

  /**
   * The configurer runs as part of spawning, so position, tags and actor id are in place before
   * the tick loop can scan for the entity.
   */
  private static void spawnActor(ServerLevel level, LiveNpcConfig config, LiveNpcConfig.Actor actor) {
    Vec3 anchor = anchorFor(level, actor);
    forceLoadAnchor(level, anchor);
    EntityType.VILLAGER.spawn(level, villager -> configureVillager(level, villager, actor, anchor, yawForActor(level, config, actor)),
        BlockPos.containing(anchor), EntitySpawnReason.COMMAND, false, false);
  }

  /**
   * Sets everything the rest of the code relies on: the tag and actor id for lookup, the anchor
   * keys for anchoring, and no AI so the villager only moves by snapTo or teleport. The method can
   * be repeated, so finishWork and ensureDemo call it again on existing villagers.
   */
  private static void configureVillager(ServerLevel level, Villager villager, LiveNpcConfig.Actor actor, Vec3 anchor, float yaw) {
    villager.snapTo(anchor.x(), anchor.y(), anchor.z(), yaw, 0.0F);
    applyFacing(villager, yaw);
    villager.setCustomName(Component.literal(actor.displayName()));
    villager.setCustomNameVisible(true);
    villager.setInvulnerable(true);
    villager.setPersistenceRequired();
    villager.setNoAi(true);
    villager.setSilent(false);
    villager.setCanPickUpLoot(false);
    villager.addTag(DEMO_TAG);
    villager.addTag(ACTOR_TAG_PREFIX + actor.id());
    villager.getPersistentData().putString(ACTOR_KEY, actor.id());
    villager.getPersistentData().putDouble(ANCHOR_X_KEY, anchor.x());
    villager.getPersistentData().putDouble(ANCHOR_Y_KEY, anchor.y());
    villager.getPersistentData().putDouble(ANCHOR_Z_KEY, anchor.z());
    villager.setVillagerData(villager.getVillagerData()
        .withType(level.registryAccess(), VillagerType.PLAINS)
        .withProfession(level.registryAccess(), professionKey(actor.profession()))
        .withLevel(3));
  }

  /**
   * A null or blank profession becomes "none". Names go through the actor id pattern, so "Farmer"
   * becomes "farmer" in the default namespace, and an invalid name throws.
   */
  private static ResourceKey<VillagerProfession> professionKey(String profession) {
    String safe = validateActorId(profession == null || profession.isBlank() ? "none" : profession);
    return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(safe));
  }

  /**
   * X and Z use the unrounded offsets plus 0.5, while the height is sampled at the rounded column.
   * With spawn 100,64,200 and offsetX 2.4, the column sampled is x 102 but the anchor x is 102.9.
   */
  private static Vec3 anchorFor(ServerLevel level, LiveNpcConfig.Actor actor) {
    BlockPos spawn = level.getLevelData().getRespawnData().dimension().equals(Level.OVERWORLD)
        ? level.getLevelData().getRespawnData().pos()
        : BlockPos.ZERO;
    int x = spawn.getX() + (int) Math.round(actor.offsetX());
    int z = spawn.getZ() + (int) Math.round(actor.offsetZ());
    BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, spawn.getY(), z));
    return new Vec3(spawn.getX() + 0.5 + actor.offsetX(), surface.getY() + actor.offsetY(), spawn.getZ() + 0.5 + actor.offsetZ());
  }

  private static void forceLoadAnchor(ServerLevel level, Vec3 anchor) {
    ChunkPos chunk = chunkFor(BlockPos.containing(anchor));
    level.setChunkForced(chunk.x(), chunk.z(), true);
    level.getChunk(chunk.x(), chunk.z());
  }

  /**
   * The squared radius has a floor of 0.25, which is half a block. Villagers in the current job's
   * plan are skipped so work movement is not undone. Missing anchor keys fall back to the current
   * position, which yields no teleport. Facing and invulnerability are reapplied on every pass.
   */
  private static void anchorVillagers(MinecraftServer server, LiveNpcConfig config) {
    ServerLevel level = server.overworld();
    double radiusSqr = Math.max(0.25, config.anchorRadius() * config.anchorRadius());
    for (Villager villager : managedVillagers(level)) {
      if (currentWork != null && currentWork.usesActor(actorId(villager))) {
        continue;
      }
      double x = villager.getPersistentData().getDoubleOr(ANCHOR_X_KEY, villager.getX());
      double y = villager.getPersistentData().getDoubleOr(ANCHOR_Y_KEY, villager.getY());
      double z = villager.getPersistentData().getDoubleOr(ANCHOR_Z_KEY, villager.getZ());
      if (villager.distanceToSqr(x, y, z) > radiusSqr) {
        villager.teleportTo(x, y, z);
      }
      findConfiguredActor(config, actorId(villager))
          .ifPresent(actor -> applyFacing(villager, yawForActor(level, config, actor)));
      villager.setInvulnerable(true);
    }
  }

  private static Optional<LiveNpcConfig.Actor> findConfiguredActor(LiveNpcConfig config, String actorId) {
    for (LiveNpcConfig.Actor actor : config.actors()) {
      if (actor.id().equals(actorId)) {
        return Optional.of(actor);
      }
    }
    return Optional.empty();
  }

  /**
   * Faces the anchor of the first other configured actor. With a single actor it faces -90 or 90
   * depending on the sign of offsetX.
   */
  private static float yawForActor(ServerLevel level, LiveNpcConfig config, LiveNpcConfig.Actor actor) {
    Vec3 anchor = anchorFor(level, actor);
    for (LiveNpcConfig.Actor other : config.actors()) {
      if (!other.id().equals(actor.id())) {
        return yawToward(anchor, anchorFor(level, other));
      }
    }
    return actor.offsetX() < 0 ? -90.0F : 90.0F;
  }

  /**
   * The previous-tick rotation fields are set too, so rendering does not interpolate from an older
   * angle.
   */
  private static void applyFacing(Villager villager, float yaw) {
    villager.setYRot(yaw);
    villager.setYHeadRot(yaw);
    villager.setYBodyRot(yaw);
    villager.yHeadRotO = yaw;
    villager.yBodyRotO = yaw;
    villager.yRotO = yaw;
  }

  static float yawToward(Vec3 from, Vec3 to) {
    return yawToward(from.x(), from.z(), to.x(), to.z());
  }

  /**
   * Yaw 0 faces +Z. A target at +Z gives atan2(1, 0) = 90, then 90 - 90 = 0. A target at +X gives
   * 0 - 90 = -90. Points closer than 1e-6 on both axes return 0.
   */
  static float yawToward(double fromX, double fromZ, double toX, double toZ) {
    double dx = toX - fromX;
    double dz = toZ - fromZ;
    if (Math.abs(dx) < 1.0e-6 && Math.abs(dz) < 1.0e-6) {
      return 0.0F;
    }
    float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
    return wrapDegrees(yaw);
  }

  /**
   * Java's % keeps the sign, so -450 becomes -90 and 540 becomes 180 and then -180. The result
   * lies in [-180, 180).
   */
  private static float wrapDegrees(float value) {
    float wrapped = value % 360.0F;
    if (wrapped >= 180.0F) {
      wrapped -= 360.0F;
    }
    if (wrapped < -180.0F) {
      wrapped += 360.0F;
    }
    return wrapped;
  }

  /**
   * Also forces each anchor chunk loaded as a side effect. ok is true only when every configured
   * actor is found.
   */
  private static JsonObject statusJson(MinecraftServer server, LiveNpcConfig config) {
    ServerLevel level = server.overworld();
    JsonObject out = new JsonObject();
    JsonArray actors = new JsonArray();
    int spawned = 0;
    for (LiveNpcConfig.Actor actor : config.actors()) {
      JsonObject item = new JsonObject();
      item.addProperty("actor_id", actor.id());
      item.addProperty("display_name", actor.displayName());
      forceLoadAnchor(level, anchorFor(level, actor));
      Optional<Villager> villager = findActor(level, actor.id());
      item.addProperty("present", villager.isPresent());
      if (villager.isPresent()) {
        Villager entity = villager.get();
        spawned++;
        item.addProperty("entity_uuid", entity.getUUID().toString());
        item.addProperty("x", entity.getX());
        item.addProperty("y", entity.getY());
        item.addProperty("z", entity.getZ());
        item.addProperty("health", entity.getHealth());
        item.addProperty("invulnerable", true);
      }
      actors.add(item);
    }
    out.addProperty("ok", spawned == config.actors().length);
    out.addProperty("spawned", spawned);
    out.addProperty("last_damage_blocked", lastDamageBlocked);
    out.add("worksite", worksiteJson(worksiteBounds(level, config)));
    out.add("work", activeOrLastWorkStatus());
    out.add("actors", actors);
    return out;
  }

  /**
   * Invalid ids throw before any scan. The scan is linear over all managed villagers and returns
   * the first match, so among villagers sharing an id, iteration order picks one.
   */
  private static Optional<Villager> findActor(ServerLevel level, String actorId) {
    String safeActorId = validateActorId(actorId);
    for (Villager villager : managedVillagers(level)) {
      if (safeActorId.equals(actorId(villager))) {
        return Optional.of(villager);
      }
    }
    return Optional.empty();
  }

  /**
   * Walks every loaded entity in the overworld, so its cost grows with entity count, and villagers
   * in unloaded chunks are not seen.
   */
  private static List<Villager> managedVillagers(ServerLevel level) {
    List<Villager> out = new ArrayList<>();
    for (Entity entity : level.getAllEntities()) {
      if (entity instanceof Villager villager && !villager.isRemoved() && isManagedNpc(villager)) {
        out.add(villager);
      }
    }
    return out;
  }

  private static void removeDemo(ServerLevel level) {
    for (Villager villager : managedVillagers(level)) {
      // discard removes the entity outright, with no death handling.
      villager.discard();
    }
  }

  private static boolean isManagedNpc(Entity entity) {
    return entity instanceof Villager && entity.entityTags().contains(DEMO_TAG);
  }

  private static String actorId(Entity entity) {
    // Gives an empty string when the key is missing. That never equals a validated id, since the
    // pattern needs at least one character.
    return entity.getPersistentData().getStringOr(ACTOR_KEY, "");
  }

  /**
   * Only level-based permission sets can pass; any other kind of source is denied.
   */
  private static boolean hasPermission(CommandSourceStack source, int level) {
    return source.permissions() instanceof LevelBasedPermissionSet permissionSet
        && permissionSet.level().isEqualOrHigherThan(PermissionLevel.byId(level));
  }

  private static ChunkPos chunkFor(BlockPos pos) {
    // The arithmetic shift floors for negatives too: block x -1 lands in chunk -1, not 0.
    return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
  }

  private static String validateActorId(String actorId) {
    // A null id becomes empty, which fails the pattern and throws.
    String safe = actorId == null ? "" : actorId.trim().toLowerCase();
    if (!SAFE_ACTOR_ID.matcher(safe).matches()) {
      throw new IllegalArgumentException("invalid NPC actor id: " + actorId);
    }
    return safe;
  }

  /**
   * Control whitespace becomes spaces and runs collapse to one space, so multi-line input becomes
   * a single chat line.
   */
  private static String cleanSpeech(String text) {
    if (text == null) {
      return "";
    }
    return text
        .replace('\r', ' ')
        .replace('\n', ' ')
        .replace('\t', ' ')
        .replaceAll("\\s+", " ")
        .trim();
  }

  /**
   * With a limit of 40 and 50 characters of text, 37 characters are kept, trimmed, then "..." is
   * added. Trimming can make the result shorter than the limit.
   */
  private static String clamp(String text, int limit) {
    if (text == null) {
      return "";
    }
    if (text.length() <= limit) {
      return text;
    }
    return text.substring(0, Math.max(0, limit - 3)).trim() + "...";
  }

  /**
   * Overwrites the single last-message field, which statusJson reports, and publishes an activity
   * event without waiting for it.
   */
  private static void recordDamageBlocked(String actorId, String playerName, String source) {
    lastDamageBlocked = actorId + " protected from " + playerName + " via " + source;
    JsonObject details = new JsonObject();
    details.addProperty("actor_id", actorId);
    details.addProperty("player_name", playerName);
    details.addProperty("source", source);
    OllamaClient.publishActivityEventAsync("npc.damage.blocked", lastDamageBlocked, "npc:" + actorId, details);
  }

  /**
   * Both corners are inclusive block coordinates.
   */
  record WorksiteBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

  enum WorkStepType {
    MOVE,
    MINE,
    PLACE,
    RETURN
  }

  /**
   * target is used by moves. mine and place set it to the block centre, and only they set
   * blockPos, while only place sets blockState.
   */
  record WorkStep(String actorId, WorkStepType type, Vec3 target, BlockPos blockPos, BlockState blockState) {
    static WorkStep move(String actorId, Vec3 target) {
      return new WorkStep(actorId, WorkStepType.MOVE, target, null, null);
    }

    static WorkStep mine(String actorId, BlockPos pos) {
      return new WorkStep(actorId, WorkStepType.MINE, Vec3.atCenterOf(pos), pos, null);
    }

    static WorkStep place(String actorId, BlockPos pos, BlockState state) {
      return new WorkStep(actorId, WorkStepType.PLACE, Vec3.atCenterOf(pos), pos, state);
    }
  }

  /**
   * Mutable state for the single running job. phase goes from "running" to "completed" or "failed"
   * and never back.
   */
  private static final class ActiveWork {
    private final String action;
    private final WorksiteBounds bounds;
    private final List<WorkStep> steps;
    private final int startedTick;
    /**
     * Index of the next step to run. advance increments it and complete sets it to the step count.
     */
    private int cursor;
    /**
     * The tick before which tickWork will not run the current step.
     */
    private int nextStepTick;
    private int placed;
    private int mined;
    private String phase = "running";
    private String error = "";

    ActiveWork(String action, WorksiteBounds bounds, List<WorkStep> steps, int startedTick) {
      this.action = action;
      this.bounds = bounds;
      this.steps = steps;
      this.startedTick = startedTick;
      this.nextStepTick = startedTick;
    }

    boolean running() { return "running".equals(phase); }
    int startedTick() { return startedTick; }
    int nextStepTick() { return nextStepTick; }
    WorksiteBounds bounds() { return bounds; }

    WorkStep currentStep() {
      return cursor >= steps.size() ? null : steps.get(cursor);
    }

    void advance(int nextTick) {
      cursor++;
      nextStepTick = nextTick;
    }

    /**
     * Setting the cursor to the step count makes steps_completed equal steps_total in the final
     * status.
     */
    ActiveWork complete() {
      this.phase = "completed";
      this.cursor = steps.size();
      return this;
    }

    /**
     * The cursor is left in place, so the JSON still names the step that failed.
     */
    ActiveWork fail(String message) {
      this.phase = "failed";
      this.error = message == null ? "unknown error" : message;
      return this;
    }

    /**
     * Checks every step in the plan, not only the steps still to come, so a worker is exempt from
     * anchoring for the whole job.
     */
    boolean usesActor(String actorId) {
      for (WorkStep step : steps) {
        if (step.actorId().equals(actorId)) {
          return true;
        }
      }
      return false;
    }

    /**
     * age_ticks appears only when currentTick is positive. error appears only when it is
     * non-blank. The current step fields appear only while the cursor points at a step.
     */
    JsonObject toJson(int currentTick, boolean finalStatus) {
      JsonObject out = new JsonObject();
      out.addProperty("phase", phase);
      out.addProperty("running", running());
      out.addProperty("final", finalStatus);
      out.addProperty("action", action);
      out.addProperty("steps_total", steps.size());
      out.addProperty("steps_completed", Math.min(cursor, steps.size()));
      out.addProperty("placed", placed);
      out.addProperty("mined", mined);
      out.addProperty("started_tick", startedTick);
      if (currentTick > 0) {
        out.addProperty("age_ticks", Math.max(0, currentTick - startedTick));
      }
      if (!error.isBlank()) {
        out.addProperty("error", error);
      }
      WorkStep step = currentStep();
      if (step != null) {
        out.addProperty("current_actor", step.actorId());
        out.addProperty("current_step", step.type().name().toLowerCase());
        if (step.blockPos() != null) {
          out.addProperty("current_block", blockPosText(step.blockPos()));
        }
      }
      return out;
    }
  }

  /**
   * Pairs the name to restore with the tick at which the speech label expires.
   */
  private record SpeechLabel(String displayName, int expiresAtTick) {}
}
