// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, T> {
    void encode(T value, B buffer);
}
