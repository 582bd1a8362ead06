// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Window window = new Window(427, 240);
    public LocalPlayer player;
    public Screen screen;
    public ClientLevel level;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final Gui gui = new Gui();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen next) {
        // Keeps null as is; Minecraft swaps null for the title screen when no level is loaded.
        screen = next;
        if (next != null) next.init(this, window.guiScaledWidth, window.guiScaledHeight);
    }
}
