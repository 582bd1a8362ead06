// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** The pointer in GUI-scaled coordinates; never grabbed, as when the game window has lost focus. */
public class MouseHandler {
    public double x;
    public double y;

    public boolean isMouseGrabbed() {
        return false;
    }

    public double getScaledXPos(Window window) {
        return x;
    }

    public double getScaledYPos(Window window) {
        return y;
    }
}
