// Stand-in for the host (Brigadier): a builder that is also the node it builds.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> children() {
        return children;
    }

    public Command<S> command() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Returns {this node's text, rest of the input}, or null when the input does not fit this node. */
    public abstract String[] take(String input);

    public abstract void store(CommandContext<S> context, String text);
}
