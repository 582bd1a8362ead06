// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Commands commands = new Commands(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    public int saves;

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the task on the server thread at the end of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: the tick event, then the tasks handed to execute. */
    public void tick() {
        tickCount++;
        overworld.clockTime++;
        // Only the Post event is posted, whereas NeoForge also posts a Pre event before the tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public int getMaxPlayers() {
        // Fixed here, whereas the real server reads the limit from its settings.
        return 20;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public String getMotd() {
        return "A CraftGPT Server";
    }

    public boolean isRunning() {
        return true;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, message -> System.out.println("[Server] " + message.getString()));
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // Nothing is saved: the call is only counted in saves and reported.
        saves++;
        createCommandSourceStack().sendSuccess(() -> Component.literal("Saved the game"), false);
        return true;
    }
}
