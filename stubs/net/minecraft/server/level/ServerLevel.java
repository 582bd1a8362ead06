// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelData;

/** A flat overworld: grass at y 63 over dirt down to y -64, plains everywhere, a village and a mineshaft. */
public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int GRASS_Y = 63;
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    private final Map<String, BlockPos> structures = Map.of(
        "minecraft:village", new BlockPos(160, 64, -96),
        "minecraft:mineshaft", new BlockPos(-400, 30, 380));
    private final LevelData levelData = new LevelData(new LevelData.RespawnData(OVERWORLD, new BlockPos(0, 64, 0)));
    private final RegistryAccess registryAccess = new RegistryAccess();
    public long clockTime = 1000L;
    public boolean raining;
    public boolean thundering;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public long getDefaultClockTime() {
        return clockTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position reports plains.
        return new Holder<>(new ResourceKey<>(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace("plains")));
    }

    /** radius is in chunks, as the real call takes it. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        BlockPos pos = structures.get(tag.location().toString());
        if (pos == null) return null;
        double dx = pos.getX() - from.getX();
        double dz = pos.getZ() - from.getZ();
        // skipKnown is ignored, and the test is a straight horizontal distance to one fixed spot
        // per tag rather than a chunk-by-chunk search. For example, from (0, 64, 0) the village
        // lies about 186.6 blocks away, so radius 11 (176 blocks) gives null and radius 12 (192
        // blocks) finds it.
        return Math.sqrt(dx * dx + dz * dz) <= radius * 16.0 ? pos : null;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags are ignored, and true comes back even when the state is unchanged, where the real
        // level returns false.
        blocks.put(pos, state);
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) return placed;
        if (pos.getY() == GRASS_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return pos.getY() < GRASS_Y && pos.getY() >= MIN_Y ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public LevelData getLevelData() {
        return levelData;
    }

    /** The first air block above the highest solid block of the column. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        // The heightmap type is ignored: any non-air block ends the scan.
        for (int y = MAX_Y; y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return new BlockPos(pos.getX(), y + 1, pos.getZ());
        }
        return new BlockPos(pos.getX(), MIN_Y, pos.getZ());
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        return forced ? forcedChunks.add(new ChunkPos(chunkX, chunkZ)) : forcedChunks.remove(new ChunkPos(chunkX, chunkZ));
    }

    public ChunkPos getChunk(int chunkX, int chunkZ) {
        return new ChunkPos(chunkX, chunkZ);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) out.add(player);
        }
        return out;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
    }
}
