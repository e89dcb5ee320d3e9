// Stand-in for the collector web API that the mod uploads to: listens on 127.0.0.1 at the port
// given on its command line, takes POST /api/selnovan/batch with {"shops":[...]}, prints each shop
// and answers 200; a body that it can't read as that JSON gets 400.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Collector {
    private static final String[] FIELDS = {"world", "x", "y", "z", "owner", "type", "item", "amount", "price"};

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/selnovan/batch", Collector::handle);
        server.start();
        System.out.println("collector: listening on http://127.0.0.1:" + args[0] + "/api/selnovan/batch");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        List<String> shops = new ArrayList<>();
        int status = 400;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("shops")) {
                JsonObject shop = e.getAsJsonObject();
                StringBuilder line = new StringBuilder("collector: shop");
                for (String field : FIELDS) line.append(' ').append(shop.get(field).getAsString());
                shops.add(line.toString());
            }
            shops.forEach(System.out::println);
            status = 200;
        } catch (RuntimeException e) {
            System.out.println("collector: 400 for a body it can't read");
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
