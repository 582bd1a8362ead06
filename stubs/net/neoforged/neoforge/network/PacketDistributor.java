// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : level.players()) {
            // Players exactly at the radius still receive the payload here, whereas NeoForge's
            // range check is strict and leaves them out.
            if (player == excluded || player.distanceToSqr(x, y, z) > radius * radius) continue;
            player.payloadSink.accept(payload);
            for (CustomPacketPayload next : more) player.payloadSink.accept(next);
        }
    }
}
