// Stand-in for the host (Brigadier): a single word or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return (String) context.getArgument(name);
    }

    @Override
    public String[] take(String input) {
        if (input.isEmpty()) return null;
        if (greedy) return new String[] {input, ""};
        // A word is anything before the first space; Brigadier's word() allows only letters,
        // digits and _ - . +
        String[] parts = input.split(" ", 2);
        return new String[] {parts[0], parts.length > 1 ? parts[1].trim() : ""};
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
