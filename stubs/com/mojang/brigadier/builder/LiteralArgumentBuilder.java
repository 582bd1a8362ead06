// Stand-in for the host (Brigadier).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public String name() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String[] take(String input) {
        if (input.equals(literal)) return new String[] {literal, ""};
        // Trims any extra spaces after the literal; Brigadier accepts just one space between
        // nodes.
        return input.startsWith(literal + " ") ? new String[] {literal, input.substring(literal.length()).trim()} : null;
    }

    @Override
    public void store(CommandContext<S> context, String text) {
    }
}
