/*
 * Collects ShopData records in a concurrent queue and posts them as JSON to API_URL in batches. A
 * send starts when enqueue leaves 100 or more records queued, or when onTick finds records waiting
 * more than 20 seconds after the last batch was taken. Each send takes at most 50 records and
 * posts them asynchronously with the shared HttpClient. Results are only printed, and records from
 * a failed request are not put back.
 */
package com.selnovan.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class BatchUploader {
    /**
     * The selnovan.api.url system property, when set, replaces the default endpoint.
     */
    private static final String API_URL = System.getProperty("selnovan.api.url", "https://shop-collector.example/api/selnovan/batch");

    private static final int BATCH_SIZE = 100;      
    private static final long MAX_DELAY_MS = 20000; 

    private static final Queue<ShopData> queue = new ConcurrentLinkedQueue<>();
    /**
     * Set at class load, so the first age flush can't happen until 20 seconds after that.
     */
    private static long lastUploadTime = System.currentTimeMillis();
    private static final Gson gson = new Gson();
    
    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Environment(EnvType.CLIENT)
    public static class ShopData {
        public String world;
        public int x, y, z;
        public String owner;
        public String type;
        public String item;
        public int amount;
        public double price;

        public ShopData(String world, int x, int y, int z, String owner, String type, 
                       String item, int amount, double price) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.owner = owner;
            this.type = type;
            this.item = item;
            this.amount = amount;
            this.price = price;
        }
    }

    public static void enqueue(ShopData shop) {
        queue.add(shop);
        checkAndUpload();
    }

    public static void onTick() {
        if (!queue.isEmpty() && System.currentTimeMillis() - lastUploadTime > MAX_DELAY_MS) {
            uploadAsync();
        }
    }

    private static void checkAndUpload() {
        // Because a batch holds at most 50, reaching 100 sends only half; the rest waits for more
        // enqueues or the age flush.
        if (queue.size() >= BATCH_SIZE) {
            uploadAsync();
        }
    }

    /**
     * synchronized stops two callers from draining the queue at once; the HTTP work itself runs
     * after this method returns.
     */
    private static synchronized void uploadAsync() {
        if (queue.isEmpty()) return;

        List<ShopData> batch = new ArrayList<>();
        while (!queue.isEmpty() && batch.size() < 50) {
            ShopData item = queue.poll();
            if (item != null) batch.add(item);
        }

        if (batch.isEmpty()) return;
        // The timestamp is set when the batch is taken, before sending, so a slow request doesn't
        // trigger repeated age flushes meanwhile.
        lastUploadTime = System.currentTimeMillis();

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject root = new JsonObject();
                // The body has the form {"shops":[...]}, with one object per ShopData.
                root.add("shops", gson.toJsonTree(batch));
                String jsonBody = gson.toJson(root);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(API_URL))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                // Only status 200 counts as success. Any other status is logged along with the
                // response body.
                if (response.statusCode() == 200) {
                    System.out.println("[SelnoVan] 批量上传成功: " + batch.size() + " 条");
                } else {
                    System.err.println("[SelnoVan] 上传失败: " + response.statusCode() + " | " + response.body());
                }
            } catch (Exception e) {
                System.err.println("[SelnoVan] 网络错误: " + e.getMessage());
            }
        });
    }
}
