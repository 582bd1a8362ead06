// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, T> {
    T decode(B buffer);
}
