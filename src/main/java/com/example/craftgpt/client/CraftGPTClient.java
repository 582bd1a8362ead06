/*
 * Client-side glue that routes chat and HUD input into the conversation store and the speech
 * bubble renderer. init registers the event listeners. Each received chat line is stripped of §
 * codes, passed to the bubble fallback, de-duplicated, and stored as assistant text when it
 * carries the tag, or when the screen is open and a reply is pending. Client ticks advance
 * conversation timeouts and bubble state. A small HUD button, a left click on it and the
 * /craftgpt-show command all toggle ChatGPTScreen.
 */
package com.example.craftgpt.client;

import com.example.craftgpt.network.NpcSpeechBubblePayload;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CraftGPTClient {
    /**
     * Marker searched for in chat; text from it onward is stored as an assistant message.
     */
    private static final String TAG = "[CraftGPT]";
    private static final String HUD_BUTTON_TEXT = "CraftGPT";
    /**
     * Button box in scaled GUI coordinates, shared by the drawing and the hit test so both agree.
     */
    private static final int HUD_BUTTON_X = 8;
    private static final int HUD_BUTTON_Y = 8;
    private static final int HUD_BUTTON_WIDTH = 62;
    private static final int HUD_BUTTON_HEIGHT = 18;

    // simple same-line dedupe (ignores exact repeats within 200 ms)
    private static String lastLine = "";
    /**
     * Paired with lastLine for the 200 ms repeat check.
     */
    private static long lastLineMs = 0L;

    private CraftGPTClient() {}

    public static void init() {
        // Payload handling is not registered here; onRegisterClientPayloadHandlers has to be
        // hooked up on its own.
        NeoForge.EVENT_BUS.addListener(CraftGPTClient::onRegisterClientCommands);
        NeoForge.EVENT_BUS.addListener(CraftGPTClient::onAnyChatReceived);
        NeoForge.EVENT_BUS.addListener(CraftGPTClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CraftGPTClient::onRenderGui);
        NeoForge.EVENT_BUS.addListener(CraftGPTClient::onMouseButton);
        NpcSpeechBubbleRenderer.init();
    }

    public static void onRegisterClientPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        // Each speech bubble payload goes straight to the renderer; the context is not used.
        event.register(NpcSpeechBubblePayload.TYPE, (payload, context) ->
                NpcSpeechBubbleRenderer.handleSpeechBubble(payload));
    }

    // Client-side /craftgpt-show toggles the CraftGPT screen.
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("craftgpt-show")
                .executes(ctx -> {
                    toggleCraftGptScreen();
                    // Returns 1 to Brigadier as the success count.
                    return 1;
                }));
    }

    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only in-world, with no screen open and the HUD not hidden, the same cases in which
        // clicks are accepted.
        if (mc.player == null || mc.screen != null || mc.options.hideGui) {
            return;
        }

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        boolean hovered = isMouseOverHudButton(mc);
        // ARGB colours; the hovered state is lighter.
        int fill = hovered ? 0xCC245B89 : 0xAA0F2742;
        int border = hovered ? 0xFF7DD3FC : 0xFF38BDF8;

        graphics.fill(HUD_BUTTON_X, HUD_BUTTON_Y, HUD_BUTTON_X + HUD_BUTTON_WIDTH, HUD_BUTTON_Y + HUD_BUTTON_HEIGHT, fill);
        // Four one-pixel lines outline the filled box on all sides.
        graphics.horizontalLine(HUD_BUTTON_X, HUD_BUTTON_X + HUD_BUTTON_WIDTH, HUD_BUTTON_Y, border);
        graphics.horizontalLine(HUD_BUTTON_X, HUD_BUTTON_X + HUD_BUTTON_WIDTH, HUD_BUTTON_Y + HUD_BUTTON_HEIGHT, border);
        graphics.verticalLine(HUD_BUTTON_X, HUD_BUTTON_Y, HUD_BUTTON_Y + HUD_BUTTON_HEIGHT, border);
        graphics.verticalLine(HUD_BUTTON_X + HUD_BUTTON_WIDTH, HUD_BUTTON_Y, HUD_BUTTON_Y + HUD_BUTTON_HEIGHT, border);

        Font font = mc.font;
        graphics.centeredText(font, HUD_BUTTON_TEXT, HUD_BUTTON_X + HUD_BUTTON_WIDTH / 2, HUD_BUTTON_Y + 5, 0xFFFFFFFF);
    }

    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // In GLFW, action 1 is a press and button 0 is the left button; releases and other buttons
        // pass through.
        if (event.getAction() != 1 || event.getButton() != 0) {
            return;
        }
        // A grabbed mouse means the cursor is locked for looking around, so the click is not meant
        // for the HUD.
        if (mc.player == null || mc.screen != null || mc.mouseHandler.isMouseGrabbed()) {
            return;
        }
        if (!isMouseOverHudButton(mc)) {
            return;
        }

        toggleCraftGptScreen();
        // Cancelling keeps the click from also reaching normal game input such as attacking.
        event.setCanceled(true);
    }

    public static void onAnyChatReceived(ClientChatReceivedEvent event) {
        Component msg = event.getMessage();
        // getString flattens the component to text, which may still carry § codes that are removed
        // later.
        String legacy = msg.getString();
        handleChatMessage(legacy);
    }

    private static void handleChatMessage(String legacy) {
        if (legacy == null || legacy.isBlank()) return;

        Minecraft mc = Minecraft.getInstance();
        boolean screenOpen = (mc != null) && (mc.screen instanceof ChatGPTScreen);

        String plain = stripFormatting(legacy).trim();
        if (plain.isEmpty()) return;

        // The bubble fallback sees every non-blank line before de-duplication, so repeats still
        // reach it.
        NpcSpeechBubbleRenderer.handleChatFallback(plain);

        long now = System.currentTimeMillis();
        // Example: the same line at 1000 ms and again at 1150 ms is dropped; at 1250 ms it is
        // accepted.
        if (plain.equals(lastLine) && now - lastLineMs < 200) return;
        lastLine = plain;
        lastLineMs = now;

        // Lines containing the tag are stored from the tag onward.
        int idx = plain.indexOf(TAG);
        // Tagged lines are stored whether or not the screen is open, e.g. "<Bob> [CraftGPT] hi" is
        // stored as "[CraftGPT] hi".
        if (idx >= 0) {
            String fromTag = plain.substring(idx).trim();
            ChatGPTConversation.addAssistantMessage(fromTag);
            return;
        }

        // Untagged lines are taken as reply text only while the screen is open and a reply is
        // pending.
        if (screenOpen && ChatGPTConversation.isAwaitingResponse()) {
            if (looksLikePlayerChat(plain)) {
                return;
            }
            ChatGPTConversation.addAssistantMessage(plain);
        }
    }

    private static boolean looksLikePlayerChat(String plain) {
        // Matches the vanilla "<name> text" player chat format.
        return plain.startsWith("<") && plain.contains("> ");
    }

    private static String stripFormatting(String s) {
        // removes § formatting codes
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops the § and the code character after it; a § at the very end just ends the loop.
            if (c == '§') {
                i++; // skip formatting code char
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    // Update conversation timeout and speech bubble state.
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs every client tick, so both timeouts are checked about as often as the game ticks.
        ChatGPTConversation.tick();
        NpcSpeechBubbleRenderer.tick();
    }

    private static void toggleCraftGptScreen() {
        Minecraft mc = Minecraft.getInstance();
        // Closes the screen if it is already showing, otherwise opens a new instance.
        if (mc.screen instanceof ChatGPTScreen) {
            mc.setScreen(null);
        } else {
            mc.setScreen(new ChatGPTScreen());
        }
    }

    private static boolean isMouseOverHudButton(Minecraft mc) {
        Window window = mc.getWindow();
        MouseHandler mouse = mc.mouseHandler;
        // Scaled positions share units with the HUD constants, so they compare directly.
        double mouseX = mouse.getScaledXPos(window);
        double mouseY = mouse.getScaledYPos(window);

        // Bounds are inclusive on both sides, so x from 8 to 70 and y from 8 to 26 count as hits.
        return mouseX >= HUD_BUTTON_X
                && mouseX <= HUD_BUTTON_X + HUD_BUTTON_WIDTH
                && mouseY >= HUD_BUTTON_Y
                && mouseY <= HUD_BUTTON_Y + HUD_BUTTON_HEIGHT;
    }
}
