// Stand-in game: does the host's part for the mod and no more. It reads fabric.mod.json from the
// classpath, starts the client entrypoints it names, then plays the file of world events given on
// its command line, one a line (see example.txt beside the stubs' pom).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8242;

public class Game {
    /** Each server's world stays as it was while the client is away, as a real server's does. */
    private static final Map<String, class_638> worlds = new HashMap<>();

    public static void main(String[] args) throws Exception {
        class_310 client = new class_310();
        start();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) play(client, line.trim());
        }
    }

    public static void start() throws Exception {
        try (Reader in = new InputStreamReader(Game.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only string entries work here; Fabric also accepts object entries naming an adapter,
            // which getAsString rejects.
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    public static void play(class_310 client, String line) throws InterruptedException {
        String[] w = line.split(" ", 5);
        switch (w[0]) {
            case "connect" -> {
                client.serverEntry = new class_642(w[1]);
                client.field_1687 = worlds.computeIfAbsent(w[1], a -> new class_638("minecraft:overworld"));
                client.field_1724 = new class_746();
            }
            case "player" -> client.field_1724.pos = pos(w);
            case "sign" -> {
                class_2561[] text = new class_2561[4];
                String[] lines = w[4].split("\\|", -1);
                for (int i = 0; i < 4; i++) text[i] = new class_2561(lines[i], "literal{" + lines[i] + "}");
                class_2338 pos = pos(w);
                client.field_1687.loadChunk(pos).method_12214().put(pos, new class_2625(pos, new class_8242(text)));
            }
            case "aim" -> client.field_1765 = w[1].equals("none") ? new class_239(class_239.class_240.field_1333) : new class_3965(pos(w));
            case "chat" -> {
                String dump = line.substring(5);
                // The listener's text returns the whole dump from getString, not the plain content
                // Minecraft would give, and overlay is always false.
                ClientReceiveMessageEvents.GAME.listeners().forEach(l -> l.onReceiveGameMessage(new class_2561(dump, dump), false));
            }
            case "ticks" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                    ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
                    Thread.sleep(50);
                }
            }
            case "disconnect" -> {
                ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(null, client));
                client.serverEntry = null;
                client.field_1687 = null;
                client.field_1724 = null;
                client.field_1765 = null;
            }
            default -> throw new IllegalArgumentException("unknown event: " + line);
        }
    }

    private static class_2338 pos(String[] w) {
        return new class_2338(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }
}
