// Stand-in for the host (Brigadier).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    /**
     * Public here; Brigadier's constructor is private and is reached through the static argument
     * factory.
     */
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public String[] take(String input) {
        return type.take(input);
    }

    @Override
    public void store(CommandContext<S> context, String text) {
        context.putArgument(name, type.parse(text));
    }
}
