// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block DIRT = new Block("dirt");
    public static final Block COARSE_DIRT = new Block("coarse_dirt");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block COBBLESTONE = new Block("cobblestone");
    public static final Block OAK_FENCE = new Block("oak_fence");
    public static final Block GLOWSTONE = new Block("glowstone");

    private Blocks() {
    }
}
