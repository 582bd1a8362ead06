// Plays the host's part (what NeoForge and Minecraft do around the mod), no more: loads CraftGPT once as a
// dedicated server and once as a client in this JVM, makes a flat overworld, joins players, ticks both sides and
// carries chat, commands and payloads between them. The Launcher and the tests join the mod through this class.
package host;

import com.example.craftgpt.CraftGPT;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Host {
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs;
    private static Map<Identifier, IPayloadHandler<?>> handlers;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft mc = Minecraft.getInstance();
    public final ServerPlayer player;
    /** Every line printed: what the player's client shows, and the host's own notes. */
    public final List<String> lines = new ArrayList<>();
    private final boolean echo;

    public Host(String playerName, int opLevel, boolean echo) {
        loadMod();
        this.echo = echo;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        mc.setScreen(null);
        mc.level = new ClientLevel(() -> server.overworld().getAllEntities());
        mc.player = new LocalPlayer(new ClientPacketListener(this::sendCommand, this::sendChat));
        mc.gui.getChat().display = message -> print(message.getString());
        player = join(playerName, opLevel, 0.5, 6.5);
        player.chatSink = message -> {
            NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message));
            mc.gui.getChat().addClientSystemMessage(message);
        };
        player.payloadSink = this::deliverPayload;
    }

    private static synchronized void loadMod() {
        if (codecs != null) return;
        IEventBus serverModBus = BusBuilder.builder().build();
        // Builds the mod twice in this one JVM, first with the dist set to dedicated server, then
        // to client; NeoForge loads a mod once per process, with a dist fixed at startup.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        new CraftGPT(serverModBus);
        codecs = serverModBus.post(new RegisterPayloadHandlersEvent()).registrar.clientboundCodecs;
        IEventBus clientModBus = BusBuilder.builder().build();
        FMLEnvironment.dist = Dist.CLIENT;
        new CraftGPT(clientModBus);
        clientModBus.post(new RegisterPayloadHandlersEvent());
        handlers = clientModBus.post(new RegisterClientPayloadHandlersEvent()).handlers;
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
    }

    public ServerPlayer join(String name, int opLevel, double x, double z) {
        ServerPlayer joined = new ServerPlayer(name, server.overworld(), opLevel);
        joined.snapTo(x, 64, z, 0.0F, 0.0F);
        joined.chatSink = message -> print("(to " + name + ") " + message.getString());
        server.overworld().addFreshEntity(joined);
        server.getPlayerList().getPlayers().add(joined);
        print("[host] " + name + " joined with op level " + opLevel);
        return joined;
    }

    /** One tick of the server, then of the client. */
    public void tick() {
        // Runs server then client in turn on the caller's thread; in Minecraft each side ticks on
        // its own thread, about twenty times a second.
        server.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One console line, as the README's Start section lists them; wait runs its ticks at once. */
    public void run(String line) {
        String[] parts = line.trim().split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        String[] xy = arg.split(" ");
        switch (line.startsWith("/") ? "/" : parts[0]) {
            case "/" -> command(line.substring(1));
            case "wait" -> {
                for (int i = Integer.parseInt(arg); i > 0; i--) tick();
            }
            case "op" -> player.opLevel = Integer.parseInt(arg);
            case "join" -> join(arg, 0, 10.5, 10.5);
            case "click" -> click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            case "type" -> {
                if (mc.screen != null) mc.screen.charTyped(arg);
            }
            case "key" -> {
                if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(Integer.parseInt(arg)));
            }
            case "scroll" -> {
                if (mc.screen != null) mc.screen.mouseScrolled(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0, Double.parseDouble(xy[2]));
            }
            case "screen" -> screen().forEach(this::print);
            case "attack" -> attack(arg);
            default -> mc.player.connection.sendChat(line);
        }
    }

    /** A command typed in chat: the client's own commands first, else it goes to the server. */
    private void command(String command) {
        if (!CLIENT_COMMANDS.hasRoot(command)) {
            mc.player.connection.sendCommand(command);
            return;
        }
        try {
            CLIENT_COMMANDS.execute(command, new CommandSourceStack(null, null, 0, mc.gui.getChat()::addClientSystemMessage));
        } catch (RuntimeException ex) {
            print(ex.getMessage());
        }
    }

    private void sendCommand(String command) {
        server.getCommands().performPrefixedCommand(
            new CommandSourceStack(server, player, player.opLevel, message -> player.sendSystemMessage(message, false)), command);
    }

    private void sendChat(String message) {
        Component line = Component.literal("<" + player.getScoreboardName() + "> " + message);
        // Sends chat to every player as a system message; Minecraft's server sends player chat as
        // player chat messages, which carry the sender, not as system messages.
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(line, false));
    }

    /** A payload crosses the connection: encoded by its codec, decoded, and handed to the client's handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliverPayload(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec codec = codecs.get(id);
        if (codec == null) throw new IllegalStateException("Unregistered payload " + id);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        IPayloadHandler handler = handlers.get(id);
        // Decodes and runs the client's handler at once, inside the server's send and on the same
        // thread; over a real connection the handler runs later, on the receiving side's own
        // thread.
        if (handler != null) handler.handle(codec.decode(buffer), new IPayloadContext() {});
    }

    private void click(double x, double y) {
        mc.mouseHandler.x = x;
        mc.mouseHandler.y = y;
        InputEvent.MouseButton.Pre event = NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, 1));
        if (!event.isCanceled() && mc.screen != null) mc.screen.mouseClicked(x, y);
    }

    private void attack(String actorId) {
        for (Entity target : server.overworld().getAllEntities()) {
            if (!target.entityTags().contains("craftgpt_actor_" + actorId)) continue;
            if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
                print("[host] attack on " + actorId + " was cancelled");
            } else if (target instanceof LivingEntity living) {
                // A flat 1.0 damage once AttackEntityEvent passes; a real player attack also
                // weighs the held item, enchantments and the attack cooldown.
                boolean hurt = living.hurtServer(server.overworld(), new DamageSource(player), 1.0F);
                print("[host] attack on " + actorId + (hurt ? " hurt it" : " did no harm"));
            }
            return;
        }
        print("[host] no entity for " + actorId);
    }

    /** One frame: the HUD, the open screen, then the name tag (or what replaces it) of each entity the client sees. */
    public List<String> screen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (mc.screen != null) mc.screen.extractRenderState(graphics, (int) mc.mouseHandler.x, (int) mc.mouseHandler.y, 0.0F);
        List<String> out = new ArrayList<>();
        graphics.drawn.forEach(drawn -> out.add("[screen] " + drawn));
        for (Entity entity : mc.level.entitiesForRendering()) {
            EntityRenderState state = new EntityRenderState();
            state.nameTagAttachment = new Vec3(0.0, 2.45, 0.0);
            RenderNameTagEvent.CanRender can = NeoForge.EVENT_BUS.post(new RenderNameTagEvent.CanRender(entity, state, entity.getName()));
            if (can.canRender() == TriState.FALSE || can.canRender() == TriState.DEFAULT && !entity.isCustomNameVisible()) continue;
            SubmitNodeCollector collector = new SubmitNodeCollector();
            RenderNameTagEvent.DoRender render = NeoForge.EVENT_BUS.post(
                new RenderNameTagEvent.DoRender(state, can.getContent(), new PoseStack(), collector, new CameraRenderState()));
            if (!render.isCanceled()) collector.drawn.add("name tag \"" + render.getContent().getString() + "\"");
            collector.drawn.forEach(drawn -> out.add("[" + entity.getName().getString() + "] " + drawn));
        }
        return out;
    }

    public void print(String line) {
        lines.add(line);
        if (echo) System.out.println(line);
    }
}
