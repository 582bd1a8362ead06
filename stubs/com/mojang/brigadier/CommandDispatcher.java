// Stand-in for the host (Brigadier): parses and runs literal / word / greedyString command trees.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public boolean hasRoot(String input) {
        String first = input.trim().split(" ", 2)[0];
        return roots.stream().anyMatch(root -> root.name().equals(first));
    }

    /** Runs the command; throws IllegalArgumentException when nothing matches or the source may not use it. */
    public int execute(String input, S source) {
        CommandContext<S> ctx = new CommandContext<>(source, new HashMap<>());
        Command<S> command = match(new ArrayList<ArgumentBuilder<S, ?>>(roots), input.trim(), ctx);
        if (command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return command.run(ctx);
    }

    /**
     * Takes the first branch that reaches a command and stores arguments in one shared context;
     * Brigadier gives each branch a context copy and keeps the best parse.
     */
    private Command<S> match(List<ArgumentBuilder<S, ?>> nodes, String rest, CommandContext<S> ctx) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.canUse(ctx.getSource())) continue;
            String[] taken = node.take(rest);
            if (taken == null) continue;
            node.store(ctx, taken[0]);
            if (taken[1].isEmpty() && node.command() != null) return node.command();
            Command<S> found = match(node.children(), taken[1], ctx);
            if (found != null) return found;
        }
        return null;
    }
}
