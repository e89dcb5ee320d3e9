/*
 * Drives the mod end to end through Game. A static initializer starts a local HttpServer as the
 * upload endpoint, points the mod at it through the selnovan.api.url property and copies stdout
 * and stderr into a buffer. It then starts the client entrypoints and takes BatchUploader's
 * private queue by reflection. Each test connects to a fresh server address, then places signs,
 * aims or chats through play and fires tick listeners through ticks. It then reads and empties the
 * queue with queued, or waits on the recorded bodies and the log. Client, queue, log and bodies
 * are static, so freshServer must reset them before each test.
 */
package com.selnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnovan.logic.SignParser;
import com.selnovan.network.BatchUploader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The mod as the stand-in host starts and drives it, uploading to a collector on 127.0.0.1. */
class ShopCollectorTest {
    /**
     * Everything printed after the streams are swapped, searched by logged; it is never cleared,
     * so a line from an earlier test also satisfies a later check.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Each request body the collector received, parsed as JSON, in arrival order; it is filled on
     * the HttpServer's thread, hence a thread-safe queue.
     */
    static final LinkedBlockingQueue<JsonObject> bodies = new LinkedBlockingQueue<>();
    /**
     * Status the collector replies with; zero or below sends no response headers at all. Volatile
     * because the collector thread reads it while tests write it.
     */
    static volatile int status = 200;
    /**
     * One client shared by every test; its constructor also makes it what class_310.method_1551
     * returns.
     */
    static final class_310 client = new class_310();
    /**
     * BatchUploader's pending shops, which tests inspect and empty directly.
     */
    static Queue<BatchUploader.ShopData> queue;
    /**
     * Count of connects made by freshServer, giving each test its own address and therefore its
     * own world in Game.
     */
    static int servers;
    static String address;

    /**
     * queuing this at a block gives a BUY of item.minecraft.emerald, amount 12, price 1250.5, as
     * chatCapturesTheShopInfoAtTheCrosshair asserts.
     */
    static final String SHOP_INFO = "{text: \"商店信息\", extra: [{text: \"收购\"}, {translate: \"item.minecraft.emerald\"}, "
            + "{text: \" 单价: $1,250.5\"}, {text: \" 空间: \"}, {text: \"12\"}, {text: \" 所有者：\"}, {text: \"Carol\"}]}";

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back for the URL below.
            HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            collector.createContext("/api/selnovan/batch", exchange -> {
                // Read once, so one request sees a single status even if a test changes it
                // meanwhile.
                int answer = status;
                bodies.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                // With -1 the exchange closes without any reply, so the upload fails without an
                // HTTP status.
                if (answer > 0) exchange.sendResponseHeaders(answer, -1);
                exchange.close();
            });
            collector.start();
            // Set before Game.start, ahead of any mod code running.
            System.setProperty("selnovan.api.url", "http://127.0.0.1:" + collector.getAddress().getPort() + "/api/selnovan/batch");
            // Teed before start, so the start-up line checked in
            // startRegistersTheThreeHandlersAndPrintsItsLine is captured.
            System.setOut(tee(System.out));
            System.setErr(tee(System.err));
            Game.start();
            Field field = BatchUploader.class.getDeclaredField("queue");
            field.setAccessible(true);
            // field.get(null) works only because the field is static.
            queue = (Queue<BatchUploader.ShopData>) field.get(null);
        } catch (Exception e) {
            // Any setup failure becomes a class-load error, failing every test here.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns an autoflushing UTF-8 PrintStream whose array writes go both to the given stream and
     * to log.
     */
    static PrintStream tee(PrintStream out) {
        return new PrintStream(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                log.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
    }

    static void play(String event) throws InterruptedException {
        Game.play(client, event);
    }

    /** Client ticks; the scanner reads the chunks on every 100th. */
    static void ticks(int n) {
        // Runs each listener n times back to back with no pause, unlike Game's ticks event, which
        // sleeps 50 ms per tick.
        for (int i = 0; i < n; i++) ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
    }

    /**
     * Turns pending shops into one-line strings, then empties the queue, so each call sees only
     * shops queued since the last. Sorting by x fixes the order, for example -32 before 79.
     */
    static List<String> queued() {
        List<String> shops = queue.stream().sorted(Comparator.comparingInt(d -> d.x))
                .map(d -> d.x + " " + d.y + " " + d.z + " " + d.owner + " " + d.type + " " + d.item + " " + d.amount + " " + d.price + " " + d.world)
                .toList();
        queue.clear();
        return shops;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails after 25 seconds; done is re-evaluated on each poll, so a
        // supplier with side effects, such as one calling ticks, runs repeatedly.
        for (long end = System.currentTimeMillis() + 25000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    static boolean logged(String line) {
        return log.toString(StandardCharsets.UTF_8).contains(line);
    }

    @BeforeEach
    void freshServer() throws InterruptedException {
        queue.clear();
        bodies.clear();
        // Empties what SignParser caches, so one test's signs don't affect the next.
        SignParser.clearCache();
        // For example, the third test connects to s3.simmc.net, which gets a new empty world
        // because Game keeps one world per address.
        address = "s" + ++servers + ".simmc.net";
        play("connect " + address);
    }

    @Test
    void startRegistersTheThreeHandlersAndPrintsItsLine() {
        // One listener per event proves start ran once for the whole class.
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners().size());
        assertEquals(1, ClientReceiveMessageEvents.GAME.listeners().size());
        assertEquals(1, ClientPlayConnectionEvents.DISCONNECT.listeners().size());
        assertTrue(logged("SelnoVan 商店爬虫已启动 (V1.2 Final)"));
    }

    @Test
    void signScanReadsTheSevenBySevenChunksOnEveryHundredthTick() throws InterruptedException {
        play("player 20 64 20");
        play("sign 79 64 -32 Steve|出售 64|Diamond|单价 $12.5");
        // The player stands in chunk 1,1, so chunks -2 to 4 are scanned on each axis; 80 >> 4 is 5
        // and -33 >> 4 is -3, so both signs fall outside.
        play("sign 80 64 20 Far|出售|Apple|单价 $1");
        play("sign 20 64 -33 Far|出售|Apple|单价 $1");
        play("sign -32 70 9 Alex|收购|Iron|单价 $2");
        // Nothing on tick 99; the 100th tick scans.
        ticks(99);
        assertEquals(List.of(), queued());
        ticks(1);
        assertEquals(List.of("-32 70 9 Alex BUY Iron 1 2.0 minecraft:overworld", "79 64 -32 Steve SELL Diamond 64 12.5 minecraft:overworld"), queued());
    }

    @Test
    void serverGuard() throws InterruptedException {
        play("sign 1 64 0 Al|出售|A|单价 $1");
        play("aim 1 64 0");
        // With no server entry, neither the scan nor the chat capture queues anything.
        client.serverEntry = null;
        ticks(100);
        play("chat " + SHOP_INFO);
        play("connect lobby.example.net");
        play("sign 1 64 0 Al|出售|A|单价 $1");
        ticks(100);
        play("chat " + SHOP_INFO);
        assertEquals(List.of(), queued());
        // Upper case still matches, so the address check ignores case.
        play("connect PLAY.SIMMC.NET");
        play("sign 1 64 0 Al|出售|A|单价 $1");
        ticks(100);
        assertEquals(List.of("1 64 0 Al SELL A 1 1.0 minecraft:overworld"), queued());
    }

    @Test
    void signOwnerAndTradeRules() throws InterruptedException {
        // Indexes 0, 1 and 7 queue nothing; a number after the word becomes the amount, otherwise
        // 1, and indexes 4 and 6 give 0.
        String[] line12 = {"|出售", "张三|出售", "Al|出售 64", "Al|出售", "Al|缺货 5", "Al|收购 12", "Al|空间不足", "Al|交易"};
        for (int x = 0; x < line12.length; x++) play("sign " + x + " 64 0 " + line12[x] + "|A|单价 $1");
        ticks(100);
        assertEquals(List.of("2 64 0 Al SELL A 64 1.0 minecraft:overworld", "3 64 0 Al SELL A 1 1.0 minecraft:overworld",
                "4 64 0 Al SELL A 0 1.0 minecraft:overworld", "5 64 0 Al BUY A 12 1.0 minecraft:overworld",
                "6 64 0 Al BUY A 0 1.0 minecraft:overworld"), queued());
    }

    @Test
    void signPriceRules() throws InterruptedException {
        // Only the last form queues: its comma is dropped, giving 1250.5, while the other label,
        // the missing $ and the two decimal points are rejected.
        String[] line4 = {"价格 $1", "单价 1", "单价 $1.2.3", "单价 $1,250.5"};
        for (int x = 0; x < line4.length; x++) play("sign " + x + " 64 0 Al|出售|A|" + line4[x]);
        ticks(100);
        assertEquals(List.of("3 64 0 Al SELL A 1 1250.5 minecraft:overworld"), queued());
    }

    @Test
    void signItemReusesTheNameCachedForThatPlace() throws InterruptedException {
        // A ? or empty item line queues nothing until that position has a cached name; x 3 then
        // reuses the cached Apple with the new prices.
        play("sign 1 64 0 Al|出售|?|单价 $1");
        play("sign 2 64 0 Al|出售||单价 $1");
        play("sign 3 64 0 Al|出售|Apple|单价 $1");
        ticks(100);
        assertEquals(List.of("3 64 0 Al SELL Apple 1 1.0 minecraft:overworld"), queued());
        play("sign 3 64 0 Al|出售|?|单价 $2");
        ticks(100);
        play("sign 3 64 0 Al|出售||单价 $3");
        ticks(100);
        assertEquals(List.of("3 64 0 Al SELL Apple 1 2.0 minecraft:overworld", "3 64 0 Al SELL Apple 1 3.0 minecraft:overworld"), queued());
    }

    @Test
    void signIsQueuedAgainOnlyWhenChanged() throws InterruptedException {
        play("sign 1 64 0 Al|出售|A|单价 $1");
        ticks(100);
        assertEquals(1, queued().size());
        // An unchanged sign is not queued on the next scan; changing the count requeues it.
        ticks(100);
        assertEquals(List.of(), queued());
        play("sign 1 64 0 Al|出售 2|A|单价 $1");
        ticks(100);
        assertEquals(List.of("1 64 0 Al SELL A 2 1.0 minecraft:overworld"), queued());
    }

    @Test
    void disconnectClearsTheSignCaches() throws InterruptedException {
        play("sign 1 64 0 Al|出售|A|单价 $1");
        ticks(100);
        queued();
        // Disconnect clears the caches but Game keeps the world, so reconnecting to the same
        // address finds the same sign and queues it again.
        play("disconnect");
        play("connect " + address);
        ticks(100);
        assertEquals(List.of("1 64 0 Al SELL A 1 1.0 minecraft:overworld"), queued());
    }

    @Test
    void chatCapturesTheShopInfoAtTheCrosshair() throws InterruptedException {
        play("aim 5 70 -3");
        play("chat " + SHOP_INFO);
        // The position comes from the aimed block, not from the message.
        assertEquals(List.of("5 70 -3 Carol BUY item.minecraft.emerald 12 1250.5 minecraft:overworld"), queued());
    }

    @Test
    void chatPrefilterAndDefaults() throws InterruptedException {
        play("aim 5 70 -3");
        play("chat {text: \"出售\", extra: [{text: \"所有者：\"}, {text: \"Carol\"}]}");
        play("chat {text: \"商店信息\", extra: [{text: \"所有者：\"}, {text: \"Carol\"}]}");
        assertEquals(List.of(), queued());
        // These queue a shop with owner and item unknown, amount 0 and price 0.0; the malformed
        // price on the next line gives the same defaults.
        play("chat {text: \"商店信息: 出售\"}");
        play("chat {text: \"商店信息: 出售 $1.2.3\"}");
        assertEquals(List.of("5 70 -3 unknown SELL unknown 0 0.0 minecraft:overworld",
                "5 70 -3 unknown SELL unknown 0 0.0 minecraft:overworld"), queued());
    }

    @Test
    void chatQueuesNothingWhenTheCrosshairIsNotOnABlock() throws InterruptedException {
        // Neither a miss nor a null target queues anything.
        play("aim none");
        play("chat " + SHOP_INFO);
        client.field_1765 = null;
        play("chat " + SHOP_INFO);
        assertEquals(List.of(), queued());
    }

    @Test
    void pendingShopsAreSentTwentySecondsAfterTheLastUpload() throws InterruptedException {
        play("sign 1 64 0 Al|出售|A|单价 $1");
        ticks(100);
        assertEquals(1, queue.size());
        // ticks runs inside the supplier, so the tick listener keeps firing until an upload
        // arrives or 25 seconds pass.
        await(() -> {
            ticks(100);
            return !bodies.isEmpty();
        });
        JsonObject shop = bodies.poll().getAsJsonArray("shops").get(0).getAsJsonObject();
        assertEquals("Al", shop.get("owner").getAsString());
        await(() -> logged("[SelnoVan] 批量上传成功: 1 条"));
    }

    @Test
    void hundredQueuedSendsFiftyInOneBody() throws InterruptedException {
        play("aim 5 70 -3");
        for (int i = 0; i < 99; i++) play("chat " + SHOP_INFO);
        assertEquals(99, queue.size());
        // The hundredth shop sends the first 50 at once, with shops as the body's only key, and
        // leaves 50 queued.
        play("chat " + SHOP_INFO);
        await(() -> !bodies.isEmpty());
        JsonObject body = bodies.poll();
        assertEquals(1, body.size());
        assertEquals(50, body.getAsJsonArray("shops").size());
        assertEquals(50, queue.size());
    }

    @Test
    void failedUploadIsLoggedAndNotSentAgain() throws InterruptedException {
        play("aim 5 70 -3");
        try {
            status = 500;
            // With status 500, 100 shops send one body of 50; then with -1, 50 more bring the
            // queue back to 100 and send a second. Two bodies and 50 left show that failed shops
            // are not resent.
            for (int i = 0; i < 100; i++) play("chat " + SHOP_INFO);
            await(() -> logged("[SelnoVan] 上传失败: 500"));
            status = -1;
            for (int i = 0; i < 50; i++) play("chat " + SHOP_INFO);
            await(() -> logged("[SelnoVan] 网络错误"));
        } finally {
            // Restored even if await fails, so later tests get 200.
            status = 200;
        }
        assertEquals(2, bodies.size());
        assertEquals(50, queue.size());
    }
}
