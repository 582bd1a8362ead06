/*
 * Turns a model's JSON reply into a tool call, runs the matching query or action for the
 * requesting player, and returns the serialized ToolResponse envelope. handle parses the reply and
 * reads tool, args and request_id. It dispatches through a switch and turns any thrown exception
 * into a SERVER_ERROR response. Query tools read live server, level and player state, or list
 * prefixed files under fixed directories. Both action tools need permission level 3 and two
 * rounds: the first call stores a random token in a shared concurrent map and returns it, and a
 * later call carrying that token removes it and runs the action.
 */
package com.example.craftgpt.tools;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

public final class ToolCallHandler {
    private static final Gson GSON = new Gson();
    /**
     * Accepts 3 to 16 letters, digits or underscores. Player arguments are checked against it
     * before a name lookup or before being spliced into a command string, so a value such as
     * "Steve remove x" ends as INVALID_ARG.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private static final Path REPORTS_DIR = Path.of("/reports");
    private static final Path BACKUPS_DIR = Path.of("/backups");
    private static final Path DATA_DIR = Path.of("/data");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Maps a confirmationKey (requester UUID, tool id, argument) to the token last issued for it.
     * Issuing again for the same key overwrites the old token, and a successful confirmation
     * removes the entry. The map is shared by all requesters.
     */
    private static final Map<String, String> PENDING_CONFIRMATIONS = new ConcurrentHashMap<>();

    private ToolCallHandler() {
    }

    /**
     * Returns empty only when the reply is not a usable call: blank, unparseable, lacking tool or
     * args, tool not a primitive, or args not an object. Every other case yields serialized JSON,
     * including unknown tools and failures.
     */
    public static Optional<String> handle(ServerPlayer player, MinecraftServer server, String modelReply) {
        JsonObject call = parseCall(modelReply).orElse(null);
        if (call == null) return Optional.empty();

        String tool = getString(call, "tool");
        JsonObject args = getObject(call, "args");
        String requestId = getString(call, "request_id");
        // request_id is optional; a null id is passed through, and base() then leaves it out of
        // the response.
        if (tool == null || args == null) return Optional.empty();

        ToolResponse response;
        try {
            response = switch (tool) {
                case "query.player_context" -> playerContext(player, requestId);
                case "query.online_players" -> onlinePlayers(server, requestId);
                case "query.world_time" -> worldTime(player, requestId);
                case "query.weather" -> weather(player, requestId);
                case "query.server_status" -> serverStatus(server, requestId);
                case "query.latest_reports" -> latestReports(requestId, args);
                case "query.list_backups" -> listBackups(requestId, args);
                case "query.locate_player" -> locatePlayer(player, server, requestId, args);
                case "query.nearest_structure" -> nearestStructure(player, requestId, args);
                case "action.whitelist_add" -> whitelist(player, server, requestId, args, true);
                case "action.whitelist_remove" -> whitelist(player, server, requestId, args, false);
                case "action.trigger_backup" -> triggerBackup(player, server, requestId, args);
                default -> ToolResponse.error(tool, requestId, "UNKNOWN_TOOL", "Tool id not found in registry.");
            };
        } catch (Exception ex) {
            // Catches anything a tool throws, including IOException from listing files or writing
            // the backup marker, and reports it as SERVER_ERROR with the exception's message.
            response = ToolResponse.error(tool, requestId, "SERVER_ERROR", ex.getMessage());
        }
        return Optional.of(GSON.toJson(response.json));
    }

    /**
     * Builds a {player, server, world} snapshot from the same helpers the tools use. It is not
     * wrapped in a ToolResponse envelope and checks no permission.
     */
    public static JsonObject buildServerContext(ServerPlayer player, MinecraftServer server) {
        JsonObject root = new JsonObject();
        root.add("player", playerBasics(player));
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("online_players", server.getPlayerCount());
        serverInfo.addProperty("max_players", server.getMaxPlayers());
        serverInfo.addProperty("motd", server.getMotd());
        root.add("server", serverInfo);
        root.add("world", worldBasics(player));
        return root;
    }

    /**
     * Trims before parsing, and any parse exception becomes empty. A bare JSON null literal parses
     * to null and is rejected on the next check.
     */
    private static Optional<JsonObject> parseCall(String modelReply) {
        if (modelReply == null || modelReply.isBlank()) return Optional.empty();
        try {
            JsonObject json = GSON.fromJson(modelReply.trim(), JsonObject.class);
            // Only key presence is checked here; handle still rejects a tool that is not a
            // primitive or args that are not an object.
            if (json == null || !json.has("tool") || !json.has("args")) return Optional.empty();
            return Optional.of(json);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private static ToolResponse playerContext(ServerPlayer player, String requestId) {
        JsonObject result = playerBasics(player);
        result.add("world", worldBasics(player));
        return ToolResponse.ok("query.player_context", requestId, result);
    }

    private static ToolResponse onlinePlayers(MinecraftServer server, String requestId) {
        JsonObject result = new JsonObject();
        JsonArray players = new JsonArray();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", playerName(online));
            entry.addProperty("uuid", online.getUUID().toString());
            entry.addProperty("dimension", online.level().dimension().identifier().toString());
            players.add(entry);
        }
        result.addProperty("count", server.getPlayerCount());
        result.addProperty("max_players", server.getMaxPlayers());
        result.add("players", players);
        return ToolResponse.ok("query.online_players", requestId, result);
    }

    private static ToolResponse worldTime(ServerPlayer player, String requestId) {
        JsonObject result = new JsonObject();
        ServerLevel level = player.level();
        // Reduces the clock modulo 24000 to a position within one day. Ticks 13000 through 23000
        // count as night, so 12999 is day, 13000 is night and 23001 is day again. is_day and
        // is_night are always opposites.
        long dailyTicks = level.getDefaultClockTime() % 24000L;
        result.addProperty("dimension", level.dimension().identifier().toString());
        result.addProperty("day_time", dailyTicks);
        result.addProperty("is_day", dailyTicks < 13000 || dailyTicks > 23000);
        result.addProperty("is_night", dailyTicks >= 13000 && dailyTicks <= 23000);
        return ToolResponse.ok("query.world_time", requestId, result);
    }

    private static ToolResponse weather(ServerPlayer player, String requestId) {
        JsonObject result = new JsonObject();
        ServerLevel level = player.level();
        result.addProperty("dimension", level.dimension().identifier().toString());
        result.addProperty("is_raining", level.isRaining());
        result.addProperty("is_thundering", level.isThundering());
        return ToolResponse.ok("query.weather", requestId, result);
    }

    private static ToolResponse serverStatus(MinecraftServer server, String requestId) {
        JsonObject result = new JsonObject();
        result.addProperty("motd", server.getMotd());
        result.addProperty("online_players", server.getPlayerCount());
        result.addProperty("max_players", server.getMaxPlayers());
        result.addProperty("tick_count", server.getTickCount());
        result.addProperty("running", server.isRunning());
        return ToolResponse.ok("query.server_status", requestId, result);
    }

    private static ToolResponse latestReports(String requestId, JsonObject args) throws IOException {
        // A missing, non-numeric or out-of-range limit is forced into 1..10, so 50 becomes 10 and
        // 0 becomes 1. listBackups does the same with 1..20 and a default of 5.
        int limit = clamp(getInt(args, "limit", 3), 1, 10);
        JsonObject result = new JsonObject();
        result.add("reports", listFiles(REPORTS_DIR, "log-report-", limit));
        return ToolResponse.ok("query.latest_reports", requestId, result);
    }

    private static ToolResponse listBackups(String requestId, JsonObject args) throws IOException {
        int limit = clamp(getInt(args, "limit", 5), 1, 20);
        JsonObject result = new JsonObject();
        result.add("backups", listFiles(BACKUPS_DIR, "world-", limit));
        return ToolResponse.ok("query.list_backups", requestId, result);
    }

    private static ToolResponse locatePlayer(ServerPlayer requester, MinecraftServer server, String requestId, JsonObject args) {
        // Level 2 or higher is needed to see another player's position. The name is validated
        // before the lookup, so a malformed name gives INVALID_ARG rather than NOT_FOUND.
        if (!hasPermission(requester, 2)) return ToolResponse.permissionDenied("query.locate_player", requestId);
        String target = getString(args, "player");
        if (target == null || !PLAYER_NAME.matcher(target).matches()) {
            return ToolResponse.invalidArg("query.locate_player", requestId, "player");
        }
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(target);
        if (targetPlayer == null) return ToolResponse.error("query.locate_player", requestId, "NOT_FOUND", "Player not found.");

        JsonObject result = playerBasics(targetPlayer);
        result.addProperty("distance_blocks", Mth.floor(requester.position().distanceTo(targetPlayer.position())));
        return ToolResponse.ok("query.locate_player", requestId, result);
    }

    private static ToolResponse nearestStructure(ServerPlayer player, String requestId, JsonObject args) {
        // Passes for permission level 2 or whenever TrustedPlayers.isTrusted accepts the player.
        if (!isTrusted(player)) return ToolResponse.permissionDenied("query.nearest_structure", requestId);
        String structureId = getString(args, "structure");
        if (structureId == null || structureId.isBlank()) {
            return ToolResponse.invalidArg("query.nearest_structure", requestId, "structure");
        }

        // tryParse returns null for a malformed id, which becomes INVALID_ARG. A well-formed id is
        // then used as a structure tag key.
        Identifier key = Identifier.tryParse(structureId);
        if (key == null) return ToolResponse.invalidArg("query.nearest_structure", requestId, "structure");
        // maxDistance is given in blocks and clamped to 128..20000. Dividing by 16 gives the
        // search radius in chunks: the default 5000 becomes 312, and the minimum 128 becomes 8.
        int maxDistance = clamp(getInt(args, "maxDistance", 5000), 128, 20000);

        ServerLevel level = player.level();
        TagKey<Structure> structureTag = TagKey.create(Registries.STRUCTURE, key);
        BlockPos found = level.findNearestMapStructure(
            structureTag,
            player.blockPosition(),
            Math.max(1, maxDistance / 16),
            false
        );
        if (found == null) {
            return ToolResponse.error("query.nearest_structure", requestId, "NOT_FOUND", "No structure found in range.");
        }
        // Both values are measured to the centre of the returned block. The bearing uses only the
        // horizontal x/z offset, while the distance also includes height.
        Vec3 foundCenter = Vec3.atCenterOf(found);
        double distance = player.position().distanceTo(foundCenter);
        double bearing = computeBearingDegrees(foundCenter.x - player.getX(), foundCenter.z - player.getZ());

        JsonObject result = new JsonObject();
        result.addProperty("structure", structureId);
        result.addProperty("distance_blocks", Mth.floor(distance));
        result.addProperty("bearing_degrees", bearing);
        result.addProperty("compass", compassFromBearing(bearing));
        JsonObject target = new JsonObject();
        target.addProperty("x", found.getX());
        target.addProperty("y", found.getY());
        target.addProperty("z", found.getZ());
        target.addProperty("dimension", level.dimension().identifier().toString());
        result.add("target", target);
        return ToolResponse.ok("query.nearest_structure", requestId, result);
    }

    /**
     * Serves both directions. add picks the tool name, the confirmation text and the command verb,
     * and because the tool name is part of the key, add tokens and remove tokens never confirm
     * each other.
     */
    private static ToolResponse whitelist(ServerPlayer requester, MinecraftServer server, String requestId, JsonObject args, boolean add) {
        String toolName = add ? "action.whitelist_add" : "action.whitelist_remove";
        if (!hasPermission(requester, 3)) return ToolResponse.permissionDenied(toolName, requestId);

        String player = getString(args, "player");
        if (player == null || !PLAYER_NAME.matcher(player).matches()) {
            return ToolResponse.invalidArg(toolName, requestId, "player");
        }

        String confirmToken = getString(args, "confirm_token");
        // A missing or wrong token, or one issued for another tool, target or requester, fails
        // here. A fresh token is then issued, replacing any pending one, and CONFIRMATION_REQUIRED
        // is returned without running anything. The follow-up call must repeat the same player and
        // send that exact token, which is consumed on use.
        if (!consumeConfirmationToken(requester, toolName, player, confirmToken)) {
            String issuedToken = confirmationToken(requester, toolName, player);
            return ToolResponse.confirmationRequired(toolName, requestId, issuedToken, (add ? "Add " : "Remove ") + player + (add ? " to" : " from") + " whitelist.");
        }

        String command = "whitelist " + (add ? "add " : "remove ") + player;
        // The command runs with the server's own command source, not the requester's, so the
        // level-3 check above is the only permission check on this path.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        JsonObject result = new JsonObject();
        result.addProperty("player", player);
        result.addProperty("command", command);
        result.addProperty("executed", true);
        return ToolResponse.ok(toolName, requestId, result);
    }

    private static ToolResponse triggerBackup(ServerPlayer requester, MinecraftServer server, String requestId, JsonObject args) throws IOException {
        String toolName = "action.trigger_backup";
        if (!hasPermission(requester, 3)) return ToolResponse.permissionDenied(toolName, requestId);

        // Backups take no target, so the first 8 characters of the requester's UUID fill the
        // argument slot of the confirmation key, keeping the key format shared with whitelist.
        String tokenArg = requester.getUUID().toString().substring(0, 8);
        String confirmToken = getString(args, "confirm_token");
        if (!consumeConfirmationToken(requester, toolName, tokenArg, confirmToken)) {
            String issuedToken = confirmationToken(requester, toolName, tokenArg);
            return ToolResponse.confirmationRequired(toolName, requestId, issuedToken, "Save the world now and write a manual backup request marker.");
        }

        // The world is saved before the marker is written, so the marker is only created after the
        // save call returns.
        server.saveEverything(true, true, true);
        Files.createDirectories(BACKUPS_DIR);
        // The ISO instant has ':' replaced with '-' so the file name holds no colons. requested_at
        // below calls Instant.now again, so it can differ slightly from the name.
        String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now()).replace(':', '-');
        Path marker = BACKUPS_DIR.resolve("manual-backup-request-" + timestamp + ".json");
        JsonObject markerJson = new JsonObject();
        markerJson.addProperty("requested_at", Instant.now().toString());
        markerJson.addProperty("requested_by", playerName(requester));
        markerJson.addProperty("note", "World save completed. The scheduled backup container owns compressed archive creation.");
        Files.writeString(marker, GSON.toJson(markerJson), StandardCharsets.UTF_8);

        JsonObject result = new JsonObject();
        result.addProperty("world_saved", true);
        result.addProperty("request_marker", marker.toString());
        result.addProperty("note", "World save completed; compressed archives are still produced by the backup service schedule.");
        return ToolResponse.ok(toolName, requestId, result);
    }

    /**
     * Position and yaw are rounded to one decimal. compass_facing adds 180 to yaw so that
     * Minecraft yaw, where 0 faces south, becomes a north-based bearing: yaw 0 gives 180 and "S",
     * yaw 90 gives 270 and "W", and yaw -90 gives 90 and "E".
     */
    private static JsonObject playerBasics(ServerPlayer player) {
        JsonObject result = new JsonObject();
        result.addProperty("name", playerName(player));
        result.addProperty("uuid", player.getUUID().toString());
        result.addProperty("dimension", player.level().dimension().identifier().toString());
        JsonObject pos = new JsonObject();
        pos.addProperty("x", round(player.getX()));
        pos.addProperty("y", round(player.getY()));
        pos.addProperty("z", round(player.getZ()));
        result.add("pos", pos);
        result.addProperty("yaw", round(player.getYRot()));
        result.addProperty("compass_facing", compassFromBearing((player.getYRot() + 180.0) % 360.0));
        return result;
    }

    private static JsonObject worldBasics(ServerPlayer player) {
        ServerLevel level = player.level();
        JsonObject world = new JsonObject();
        world.addProperty("dimension", level.dimension().identifier().toString());
        world.addProperty("day_time", level.getDefaultClockTime() % 24000L);
        world.addProperty("is_raining", level.isRaining());
        world.addProperty("is_thundering", level.isThundering());
        // A biome holder without a registry key is reported as "unknown".
        world.addProperty("biome", level.getBiome(player.blockPosition()).unwrapKey().map(key -> key.identifier().toString()).orElse("unknown"));
        return world;
    }

    /**
     * Returns an empty array when the directory does not exist. Otherwise it keeps regular files
     * whose name starts with prefix, sorts them newest first by modification time, and takes up to
     * limit. A file whose time can't be read sorts as time 0, so it comes last.
     */
    private static JsonArray listFiles(Path dir, String prefix, int limit) throws IOException {
        JsonArray out = new JsonArray();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .sorted(Comparator.comparing(ToolCallHandler::lastModified).reversed())
                .limit(limit)
                .forEach(path -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", path.getFileName().toString());
                    item.addProperty("path", path.toString());
                    item.addProperty("bytes", size(path));
                    item.addProperty("modified", Instant.ofEpochMilli(lastModified(path)).toString());
                    out.add(item);
                });
        }
        return out;
    }

    /**
     * Returns 0 on an I/O error instead of throwing, so one unreadable file cannot abort the sort.
     * Such a file is listed as modified at the epoch.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Falls back to 0 bytes on an I/O error, for the same reason as lastModified.
     */
    private static long size(Path path) {
        try {
            return Files.size(path);
        } catch (IOException ignored) {
            return 0L;
        }
    }

    // Single-use random token the caller must echo back to confirm a destructive action.
    private static String confirmationToken(ServerPlayer requester, String toolId, String arg) {
        // Renders a random 64-bit value as unsigned base 36, giving at most 13 characters after
        // the prefix.
        String token = "CONFIRM-" + Long.toUnsignedString(RANDOM.nextLong(), 36);
        // Replaces any earlier pending token for the same key, so only the newest token issued can
        // confirm.
        PENDING_CONFIRMATIONS.put(confirmationKey(requester, toolId, arg), token);
        return token;
    }

    private static boolean consumeConfirmationToken(ServerPlayer requester, String toolId, String arg, String token) {
        if (token == null) return false;
        // remove(key, value) deletes the entry atomically, and only when the stored token equals
        // the given one. That makes each token single use, and a wrong token leaves the stored one
        // in place.
        return PENDING_CONFIRMATIONS.remove(confirmationKey(requester, toolId, arg), token);
    }

    private static String confirmationKey(ServerPlayer requester, String toolId, String arg) {
        // Produces keys of the form "<uuid>:action.whitelist_add:Steve".
        return requester.getUUID() + ":" + toolId + ":" + arg;
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Any primitive is read as a string, so a numeric request_id of 42 becomes "42". Objects,
        // arrays and JSON null give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        // A string primitive such as "7" parses as well. A boolean or any other unparseable value
        // returns fallback.
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            return value.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // Applies the upper bound first, then the lower. With min <= max, as every caller passes,
        // the result lies in [min, max].
        return Math.max(min, Math.min(max, value));
    }

    private static double round(double value) {
        // Keeps one decimal place, so 64.27 becomes 64.3.
        return Math.round(value * 10.0) / 10.0;
    }

    private static String playerName(ServerPlayer player) {
        return player.getScoreboardName();
    }

    private static boolean isTrusted(ServerPlayer player) {
        return hasPermission(player, 2) || TrustedPlayers.isTrusted(player);
    }

    /**
     * Only a LevelBasedPermissionSet can pass. Any other permission set type fails every level
     * check.
     */
    private static boolean hasPermission(ServerPlayer player, int minimumLevel) {
        return player.permissions() instanceof LevelBasedPermissionSet levelSet
            && levelSet.level().isEqualOrHigherThan(PermissionLevel.byId(minimumLevel));
    }

    private static double computeBearingDegrees(double dx, double dz) {
        // atan2(dx, -dz) measures clockwise from north, which is negative z. A target due east (dx
        // 10, dz 0) gives 90, due south (dz 10) gives 180, and due west gives -90, which the next
        // line shifts to 270.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        return (angle + 360.0) % 360.0;
    }

    private static String compassFromBearing(double bearing) {
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each name covers 45 degrees centred on its bearing. 22.4 rounds to index 0 ("N"), 22.5
        // rounds to 1 ("NE"), and 350 rounds to 8, which floorMod wraps back to "N".
        int index = Math.floorMod((int) Math.round(bearing / 45.0), directions.length);
        return directions[index];
    }
}
