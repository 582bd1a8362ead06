/*
 * Decides whether a server player appears in a JSON array of names or UUIDs on disk. Each check
 * first reloads the list when the file's modification time differs from the last one seen, so
 * edits apply without a restart.
 */
package com.example.craftgpt.tools;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class TrustedPlayers {
    private static final Gson GSON = new Gson();
    private static final Path TRUSTED_FILE = Path.of("/data/config/craftgpt/trusted_players.json");
    /**
     * Modification time in millis of the last load; zero stands for a missing file.
     */
    private static volatile long loadedAt = 0L;
    private static volatile Set<String> trusted = Set.of();

    private TrustedPlayers() {
    }

    public static boolean isTrusted(ServerPlayer player) {
        reloadIfNeeded();
        // Entries are lowercased on load too, so matching ignores case.
        String name = player.getScoreboardName().toLowerCase(Locale.ROOT);
        String uuid = player.getUUID().toString().toLowerCase(Locale.ROOT);
        return trusted.contains(name) || trusted.contains(uuid);
    }

    private static void reloadIfNeeded() {
        try {
            long modified = Files.exists(TRUSTED_FILE) ? Files.getLastModifiedTime(TRUSTED_FILE).toMillis() : 0L;
            if (modified == loadedAt) return;
            loadedAt = modified;
            if (modified == 0L) {
                trusted = Set.of();
                return;
            }

            Set<String> next = new HashSet<>();
            try (Reader reader = Files.newBufferedReader(TRUSTED_FILE)) {
                JsonArray array = GSON.fromJson(reader, JsonArray.class);
                if (array != null) {
                    for (JsonElement value : array) {
                        // Objects and nested arrays are skipped; numbers and booleans are kept as
                        // their string form.
                        if (value != null && value.isJsonPrimitive()) {
                            next.add(value.getAsString().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
            trusted = next;
        } catch (Exception ignored) {
            // A bad file is not reread until its timestamp changes again, because loadedAt is
            // already updated.
            trusted = Set.of();
        }
    }
}
