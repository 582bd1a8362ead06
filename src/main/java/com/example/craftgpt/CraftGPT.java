/*
 * Registers a /craftgpt chat command that sends a player's prompt to OllamaClient asynchronously,
 * optionally runs one tool call from the reply and asks again with its result, and then delivers
 * the answer as prefixed chat chunks spaced out across server ticks. Per-player state lives in
 * static maps keyed by UUID: IN_FLIGHT allows one outstanding request per player, while CHAT_QUEUE
 * and NEXT_ALLOWED_TICK are filled by sendChat and drained by onServerTick. Async callbacks go
 * back through server.execute before they touch these maps or the player list. Every presence
 * interval the tick handler also publishes a snapshot of all online players. Tick, attack and
 * damage events are forwarded to LiveNpcManager.
 */
package com.example.craftgpt;

import com.example.craftgpt.client.CraftGPTClient;
import com.example.craftgpt.network.CraftGPTNetwork;
import com.example.craftgpt.npc.LiveNpcManager;
import com.example.craftgpt.tools.ToolCallHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(CraftGPT.MODID)
public class CraftGPT {
    public static final String MODID = "craftgpt";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once from the environment with a default of 1200; envInt falls back to the default when
     * the value is missing, blank or not an integer.
     */
    private static final int MAX_REPLY_CHARS = envInt("CRAFTGPT_MAX_REPLY_CHARS", 1200);
    private static final int CHUNK_SIZE = 200; // max message part length
    private static final int CHAT_TICK_DELAY = 5; // delay between parts (ticks)
    /**
     * Default of 300 ticks between presence publishes, which can be overridden through the
     * environment.
     */
    private static final int PRESENCE_TICK_INTERVAL = envInt("CRAFTGPT_PRESENCE_INTERVAL_TICKS", 300);
    private static final String PREFIX = "[CraftGPT] ";
    private static final String TAG = "[CraftGPT]";
    private static final String THINKING_MESSAGE = "[CraftGPT] Thinking...";
    private static final String STILL_THINKING_MESSAGE = "[CraftGPT] Still thinking... please wait.";

    /**
     * Pending chat lines per player, each already prefixed and cut to at most CHUNK_SIZE
     * characters.
     */
    private static final Map<UUID, ArrayDeque<String>> CHAT_QUEUE = new HashMap<>();
    /**
     * Earliest server tick at which the player's next queued chunk may be sent.
     */
    private static final Map<UUID, Integer> NEXT_ALLOWED_TICK = new HashMap<>();
    /**
     * Set before the LLM call and removed on every exit path (empty prompt, logged-out player,
     * reply, failure), including after the tool follow-up.
     */
    private static final Map<UUID, Boolean> IN_FLIGHT = new HashMap<>();
    /**
     * Starting at minus the interval makes tick 0 pass the tick - lastPresenceTick >= interval
     * check, so the first presence snapshot is published at once.
     */
    private static int lastPresenceTick = -PRESENCE_TICK_INTERVAL;

    /**
     * Payload registration runs for both distributions; the server-side game listeners and the LLM
     * warmup are only set up when the distribution is not the client.
     */
    public CraftGPT(IEventBus modBus) {
        modBus.addListener(CraftGPTNetwork::registerPayloads);
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modBus.addListener(CraftGPTClient::onRegisterClientPayloadHandlers);
            CraftGPTClient.init();
        } else {
            NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
            NeoForge.EVENT_BUS.addListener(this::onServerTick);
            NeoForge.EVENT_BUS.addListener(this::onPlayerAttack);
            NeoForge.EVENT_BUS.addListener(this::onIncomingDamage);
            // A missing configuration is only logged; warmup is still attempted.
            if (!OllamaClient.isConfigured()) {
                LOGGER.error(OllamaClient.setupMessage());
            }
            OllamaClient.warmupAsync();
        }
    }

    // --- Command registration (must occur during RegisterCommandsEvent) ---
    private void onRegisterCommands(RegisterCommandsEvent event) {
        // /craftgpt <prompt>
        registerChatCommand(event, "craftgpt");
        // NPC commands are registered from the same event because commands can only be added
        // during RegisterCommandsEvent.
        LiveNpcManager.registerCommands(event);
    }

    /**
     * The greedy string argument takes the rest of the input, spaces included. The executor
     * returns 1 once a request is dispatched and 0 when it rejects the call.
     */
    private void registerChatCommand(RegisterCommandsEvent event, String commandName) {
        event.getDispatcher().register(
            Commands.literal(commandName)
            .then(Commands.argument("prompt", StringArgumentType.greedyString())
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    MinecraftServer server = src.getServer();

                    Entity entity = src.getEntity();
                    // Console and command-block sources have no ServerPlayer entity, so they are
                    // rejected.
                    if (!(entity instanceof ServerPlayer)) {
                        src.sendFailure(Component.literal("This command is for players in-game."));
                        return 0;
                    }

                    ServerPlayer player = (ServerPlayer) entity;
                    UUID playerId = player.getUUID();
                    // A prompt sent while another is still outstanding gets the still-thinking
                    // status instead; sendChat skips it if an identical status is already queued.
                    if (IN_FLIGHT.getOrDefault(playerId, false)) {
                        sendChat(player, STILL_THINKING_MESSAGE);
                        return 0;
                    }
                    // The flag is set before the empty-prompt check, so that branch has to clear
                    // it again.
                    IN_FLIGHT.put(playerId, true);

                    // Clear any previous remaining queue to avoid old lines first
                    clearQueue(playerId);

                    String prompt = StringArgumentType.getString(ctx, "prompt").trim();
                    // Trimming can leave nothing, for example when the prompt is only spaces.
                    if (prompt.isEmpty()) {
                        IN_FLIGHT.remove(playerId);
                        sendChat(player, "Usage: /" + commandName + " <prompt>");
                        return 0;
                    }

                    // Show typing indicator before LLM call
                    sendChat(player, THINKING_MESSAGE);

                    // The context snapshot is built here on the server thread, before the async
                    // call starts.
                    JsonObject serverContext = ToolCallHandler.buildServerContext(player, server);

                    // Call LLM asynchronously, then queue chunks and tag CraftGPT for readability
                    OllamaClient.askAsync(playerId.toString(), prompt, serverContext)
                        .thenAccept(reply -> server.execute(() -> {
                            // The player is looked up again by UUID because they may have left
                            // during the request.
                            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                            if (p == null) {
                                IN_FLIGHT.remove(playerId);
                                return;
                            }
                            // When the reply is a tool call, its result feeds a second request and
                            // IN_FLIGHT stays set until that follow-up finishes.
                            Optional<String> toolResult = ToolCallHandler.handle(p, server, reply);
                            if (toolResult.isPresent()) {
                                askWithToolResult(server, playerId, prompt, reply, toolResult.get());
                                return;
                            }
                            sendChat(p, clampReply(reply));
                            IN_FLIGHT.remove(playerId);
                        }))
                        .exceptionally(ex -> {
                            server.execute(() -> {
                                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                                if (p != null) {
                                    sendChat(p, "[CraftGPT] Request failed: " + errorMessage(ex));
                                }
                                IN_FLIGHT.remove(playerId);
                            });
                            // Returning null completes the stage normally after the failure has
                            // been reported.
                            return null;
                        });

                    // 1 only means the command was accepted; the reply arrives on later ticks.
                    return 1;
                })
            )
        );
    }

    /**
     * Second and last round. The follow-up reply goes straight to chat without passing through
     * ToolCallHandler.handle, so at most one tool runs per prompt.
     */
    private static void askWithToolResult(MinecraftServer server, UUID playerId, String prompt, String toolCall, String toolResult) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            IN_FLIGHT.remove(playerId);
            return;
        }

        String followup = buildToolFollowup(prompt, toolCall, toolResult);
        JsonObject serverContext = ToolCallHandler.buildServerContext(player, server);
        OllamaClient.askAsync(playerId.toString(), followup, serverContext)
                .thenAccept(reply -> server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p != null) {
                        sendChat(p, clampReply(reply));
                    }
                    IN_FLIGHT.remove(playerId);
                }))
                .exceptionally(ex -> {
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                        if (p != null) {
                            sendChat(p, "[CraftGPT] Tool follow-up failed: " + errorMessage(ex));
                        }
                        IN_FLIGHT.remove(playerId);
                    });
                    return null;
                });
    }

    /**
     * The three values are placed into the text block in order: prompt, tool call, tool result.
     */
    private static String buildToolFollowup(String prompt, String toolCall, String toolResult) {
        return """
                The player asked:
                %s

                You requested this allowed Minecraft server tool:
                %s

                The tool returned:
                %s

                Reply to the player using the tool result. Do not request another tool. Do not expose raw JSON unless the player explicitly asks for evidence.
                """.formatted(prompt, toolCall, toolResult);
    }

    /**
     * A null or blank reply becomes a fallback line. Longer replies are cut, so with
     * MAX_REPLY_CHARS at 1200 a 1500-character reply keeps its first 1200 characters, is trimmed
     * again, and gets "..." added.
     */
    private static String clampReply(String reply) {
        if (reply == null) return "...I got nothing. Try rephrasing?";
        String trimmed = reply.trim();
        if (trimmed.length() > MAX_REPLY_CHARS) {
            return trimmed.substring(0, MAX_REPLY_CHARS).trim() + "...";
        }
        return trimmed.isEmpty() ? "...I got nothing. Try rephrasing?" : trimmed;
    }

    // --- Drain queued chat messages one at a time ---
    private void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // NPC ticking runs every tick, before the presence check and the chat draining.
        LiveNpcManager.onServerTick(event);
        if (tick - lastPresenceTick >= PRESENCE_TICK_INTERVAL) {
            lastPresenceTick = tick;
            publishPresence(server, tick);
        }

        // An explicit iterator lets empty or orphaned entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, ArrayDeque<String>>> iterator = CHAT_QUEUE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ArrayDeque<String>> entry = iterator.next();
            UUID playerId = entry.getKey();
            ArrayDeque<String> queue = entry.getValue();
            if (queue == null || queue.isEmpty()) {
                iterator.remove();
                NEXT_ALLOWED_TICK.remove(playerId);
                continue;
            }

            // A missing entry defaults to 0, which lets the chunk go out on this tick.
            int nextTick = NEXT_ALLOWED_TICK.getOrDefault(playerId, 0);
            if (tick < nextTick) continue;

            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // A player who has left has their remaining lines dropped.
            if (player == null) {
                iterator.remove();
                NEXT_ALLOWED_TICK.remove(playerId);
                continue;
            }

            // Each player gets at most one chunk per tick; a chunk sent at tick 100 holds the next
            // one until tick 105.
            String chunk = queue.poll();
            if (chunk != null) {
                player.sendSystemMessage(Component.literal(chunk), false);
                NEXT_ALLOWED_TICK.put(playerId, tick + CHAT_TICK_DELAY);
            }

            // clean up when empty
            if (queue.isEmpty()) {
                iterator.remove();
                NEXT_ALLOWED_TICK.remove(playerId);
            }
        }
    }

    /**
     * Payload holds server_tick, a server object with player counts, and a players array holding
     * one buildServerContext object per online player.
     */
    private static void publishPresence(MinecraftServer server, int tick) {
        JsonObject payload = new JsonObject();
        payload.addProperty("server_tick", tick);
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("online_players", server.getPlayerCount());
        serverInfo.addProperty("max_players", server.getMaxPlayers());
        payload.add("server", serverInfo);
        JsonArray players = new JsonArray();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            players.add(ToolCallHandler.buildServerContext(player, server));
        }
        payload.add("players", players);
        OllamaClient.publishPresenceAsync(payload);
    }

    // --- Queue plain text or prefixed text, split into chunks, sent one every few ticks ---
    private static void sendChat(ServerPlayer player, String message) {
        // Null and blank messages are ignored, so callers can pass a clamped reply without
        // checking it.
        if (message == null) return;
        String trimmed = message.trim();
        if (trimmed.isEmpty()) return;
        // Ensure any standalone message gets a prefix, except status messages which are already prefixed
        if (!isStatusMessage(trimmed) && !trimmed.startsWith(TAG)) {
            trimmed = PREFIX + trimmed;
        }
        // The queue is created lazily here and removed by onServerTick once it is drained.
        ArrayDeque<String> queue = CHAT_QUEUE.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // Avoid duplicate status messages
        if (isStatusMessage(trimmed) && queue.contains(trimmed)) return;
        // Initialize next allowed tick if missing
        NEXT_ALLOWED_TICK.putIfAbsent(player.getUUID(), player.level().getServer().getTickCount());
        // If the message contains new lines, enqueue per original line; prefix rules preserved
        String[] lines = trimmed.split("\\R");
        // Each line is chunked on its own. "a\nb" becomes "[CraftGPT] a" and "[CraftGPT] b",
        // because enqueueChunksWithPrefix strips the prefix and adds it again to every chunk.
        for (String line : lines) {
            enqueueChunksWithPrefix(queue, line);
        }
    }

    /**
     * Status messages are queued whole. Any other line loses its leading tag and gets PREFIX added
     * to each piece.
     */
    private static void enqueueChunksWithPrefix(ArrayDeque<String> queue, String line) {
        if (line == null) return;
        String t = line.trim();
        if (t.isEmpty()) return;
        // Preserve prefixed status messages as-is
        if (isStatusMessage(t)) {
            queue.add(t);
            return;
        }
        // Strip existing prefix/tag from the content to avoid duplication
        String content = t;
        // TAG is PREFIX without the trailing space, so this branch also matches prefixed text; the
        // trim that follows removes the space.
        if (content.startsWith(TAG)) {
            content = content.substring(TAG.length()).trim();
        } else if (content.startsWith(PREFIX)) {
            content = content.substring(PREFIX.length()).trim();
        }
        // Chunk the content while ensuring each chunk carries the prefix
        int maxContentPerChunk = Math.max(1, CHUNK_SIZE - PREFIX.length());
        int len = content.length();
        for (int i = 0; i < len; i += maxContentPerChunk) {
            int end = Math.min(i + maxContentPerChunk, len);
            String part = content.substring(i, end);
            queue.add(PREFIX + part);
        }
    }

    /**
     * Dropping the delay entry as well lets the next sendChat seed it with the current tick, so
     * the new thinking message is not held back by an old delay.
     */
    private static void clearQueue(UUID playerId) {
        CHAT_QUEUE.remove(playerId);
        NEXT_ALLOWED_TICK.remove(playerId);
    }

    /**
     * Only an exact match of the whole string counts.
     */
    private static boolean isStatusMessage(String message) {
        return THINKING_MESSAGE.equals(message) || STILL_THINKING_MESSAGE.equals(message);
    }

    /**
     * Only missing, blank or non-integer values fall back; any integer that parses is returned as
     * it is.
     */
    private static int envInt(String name, int defaultValue) {
        String raw = System.getenv(name);
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static String errorMessage(Throwable ex) {
        String msg = ex.getMessage();
        // Falls back to toString when the throwable has no usable message, so the chat line is
        // never left without text.
        if (msg == null || msg.isBlank()) msg = ex.toString();
        return msg;
    }

    /**
     * Attack and damage handling is left entirely to LiveNpcManager.
     */
    private void onPlayerAttack(AttackEntityEvent event) {
        LiveNpcManager.onPlayerAttack(event);
    }

    private void onIncomingDamage(LivingIncomingDamageEvent event) {
        LiveNpcManager.onIncomingDamage(event);
    }
}
