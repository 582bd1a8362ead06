/*
 * Reads the live-NPC settings (auto spawn, two actors, anchor radius, bubble lifetime in ticks,
 * worksite box) from a JSON file and caches them in a volatile static keyed on path and
 * last-modified time, so load parses again only after the file changes. A missing file gives the
 * built-in defaults without being read. In a parsed file each absent or non-primitive value falls
 * back on its own, while any value that fails to convert returns the whole default set.
 */
package com.example.craftgpt.npc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

public record LiveNpcConfig(boolean autoSpawn, Actor[] actors, double anchorRadius, int bubbleTtlTicks, Worksite worksite) {
    private static final Gson GSON = new Gson();
    private static final Path CONFIG_FILE = Path.of("/data/config/craftgpt/live_npcs.json");
    private static final Actor ACTOR_A = new Actor("miner", "Mira", "toolsmith", -3, 0, 0);
    private static final Actor ACTOR_B = new Actor("builder", "Bram", "mason", 3, 0, 0);
    private static final Worksite WORKSITE = new Worksite(5, 0, -3, 7, 5, 7);
    /**
     * Used for a missing, empty or unreadable file: no auto spawn, actors at x offsets −3 and +3,
     * radius 2.0, 100 ticks.
     */
    private static final LiveNpcConfig DEFAULTS = new LiveNpcConfig(false, new Actor[] {ACTOR_A, ACTOR_B}, 2.0, 100, WORKSITE);
    /**
     * Its null path makes the first load always miss; each update swaps in one immutable record,
     * keeping path, time and config together.
     */
    private static volatile Cache cache = new Cache(null, 0L, DEFAULTS);

    public record Actor(String id, String displayName, String profession, double offsetX, double offsetY, double offsetZ) {}

    public record Worksite(double offsetX, double offsetY, double offsetZ, int sizeX, int sizeY, int sizeZ) {}

    private record Cache(Path file, long loadedAt, LiveNpcConfig config) {}

    public Actor actorA() {
        return actors[0];
    }

    public Actor actorB() {
        return actors[1];
    }

    public static LiveNpcConfig load() {
        return load(CONFIG_FILE);
    }

    static LiveNpcConfig load(Path file) {
        long modified;
        try {
            modified = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        } catch (Exception ignored) {
            modified = 0L;
        }
        Cache current = cache;
        // A hit needs the same path and an unchanged modification time, and returns the same
        // object; another path replaces the single entry.
        if (file.equals(current.file()) && modified == current.loadedAt()) return current.config();
        LiveNpcConfig next = modified == 0L ? DEFAULTS : read(file);
        cache = new Cache(file, modified, next);
        return next;
    }

    private static LiveNpcConfig read(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json == null) return DEFAULTS;
            JsonObject site = object(json, "worksite");
            // A string auto_spawn is parsed, so "yes" reads as false; int fields truncate, so 99.9
            // becomes 99.
            return new LiveNpcConfig(
                    json.has("auto_spawn") ? json.get("auto_spawn").getAsBoolean() : DEFAULTS.autoSpawn(),
                    new Actor[] {actor(object(json, "actor_a"), ACTOR_A), actor(object(json, "actor_b"), ACTOR_B)},
                    number(json, "anchor_radius", DEFAULTS.anchorRadius()),
                    (int) number(json, "bubble_ttl_ticks", DEFAULTS.bubbleTtlTicks()),
                    new Worksite(number(site, "offset_x", WORKSITE.offsetX()), number(site, "offset_y", WORKSITE.offsetY()),
                            number(site, "offset_z", WORKSITE.offsetZ()), (int) number(site, "size_x", WORKSITE.sizeX()),
                            (int) number(site, "size_y", WORKSITE.sizeY()), (int) number(site, "size_z", WORKSITE.sizeZ())));
        } catch (Exception ignored) {
            return DEFAULTS;
        }
    }

    private static Actor actor(JsonObject json, Actor fallback) {
        return new Actor(text(json, "id", fallback.id()), text(json, "display_name", fallback.displayName()),
                text(json, "profession", fallback.profession()), number(json, "offset_x", fallback.offsetX()),
                number(json, "offset_y", fallback.offsetY()), number(json, "offset_z", fallback.offsetZ()));
    }

    private static JsonObject object(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        // Blank strings fall back, others are trimmed (" miner " gives "miner"), and a number 5
        // becomes "5".
        return value != null && value.isJsonPrimitive() && !value.getAsString().isBlank() ? value.getAsString().trim() : fallback;
    }

    private static double number(JsonObject json, String key, double fallback) {
        JsonElement value = json.get(key);
        // JSON null or an object falls back, "2.5" parses to 2.5, and "abc" throws
        // NumberFormatException, which read turns into the full defaults.
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
    }
}
