// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen: sizes the screen and builds its widgets anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    public boolean keyPressed(KeyEvent event) {
        // Always false here, whereas the real Screen closes itself on Escape and moves focus on
        // Tab and the arrow keys.
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                focused = widget;
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Always false here, whereas the real Screen passes the scroll to the widget under the
        // mouse.
        return false;
    }

    /** Typed characters go to the focused edit box. */
    public void charTyped(String text) {
        if (focused instanceof EditBox box) box.insertText(text);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.extractRenderState(graphics, font);
        }
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        focused = widget;
    }
}
