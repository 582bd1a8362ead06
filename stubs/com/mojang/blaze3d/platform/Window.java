// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package com.mojang.blaze3d.platform;

public class Window {
    public final int guiScaledWidth;
    public final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }
}
