// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;

/** The server's command dispatcher, with the one vanilla command the mod runs: whitelist add|remove|list. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Set<String> whitelist = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public Commands(MinecraftServer server) {
        // Only add, remove and list are registered, and targets is a single word, whereas the real
        // command also has on, off and reload and takes player profiles.
        dispatcher.register(literal("whitelist")
            .requires(src -> src.permissions() instanceof LevelBasedPermissionSet set
                && set.level().isEqualOrHigherThan(PermissionLevel.byId(3)))
            .then(literal("add").then(argument("targets", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "targets");
                return reply(ctx.getSource(), whitelist.add(name), "Added " + name + " to the whitelist", "Player is already whitelisted");
            })))
            .then(literal("remove").then(argument("targets", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "targets");
                return reply(ctx.getSource(), whitelist.remove(name), "Removed " + name + " from the whitelist", "Player is not whitelisted");
            })))
            .then(literal("list").executes(ctx ->
                reply(ctx.getSource(), true, "There are " + whitelist.size() + " whitelisted player(s): " + String.join(", ", whitelist), ""))));
    }

    private static int reply(CommandSourceStack source, boolean done, String success, String failure) {
        if (done) source.sendSuccess(() -> Component.literal(success), true);
        else source.sendFailure(Component.literal(failure));
        return done ? 1 : 0;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line as typed (a leading slash is allowed); errors are told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (RuntimeException ex) {
            source.sendFailure(Component.literal(String.valueOf(ex.getMessage()).startsWith("Unknown or incomplete")
                ? ex.getMessage() : "An unexpected error occurred trying to execute that command: " + ex.getMessage()));
        }
    }
}
