// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.resources;

import java.util.regex.Pattern;

public record Identifier(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        try {
            // A leading colon gives null here, while Minecraft reads an empty namespace before the
            // colon as minecraft.
            return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
