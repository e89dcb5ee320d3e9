/*
 * Turns a shop-info chat message into a ShopData record and queues it with BatchUploader. The
 * message is rendered with toString, so the regexes match the component dump (text: "..." and
 * translate: "..." entries) rather than plain chat text. When a pattern finds nothing, its field
 * keeps a default. The record is queued only when field_1765 is a block hit, and that block's
 * position becomes the shop's coordinates.
 */
package com.selnovan.logic;

import com.selnovan.network.BatchUploader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public class ShopChatListener {

    private static final String TARGET_SERVER_KEYWORD = "simmc";

    private static final Pattern PRICE_PATTERN = Pattern.compile("\\$([0-9,.]+)");
    /**
     * Group 2 captures the quoted digits after a 库存 or 空间 label, and the lazy .*? takes the first
     * text entry after the label, e.g. 库存: ... text: "64" gives 64.
     */
    private static final Pattern STOCK_PATTERN = Pattern.compile("(库存|空间):.*?text:\\s*\"(\\d+)\"");
    private static final Pattern TYPE_PATTERN = Pattern.compile("text:\\s*\"(出售|收购)\"");
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile("translate:\\s*\"([^\"]+)\"");
    private static final Pattern OWNER_PATTERN = Pattern.compile("所有者：.*?text:\\s*\"([^\"]+)\"");

    public static void onChatMessage(class_2561 message, class_310 client) {
        if (message == null) return;

        // --- 全局服务器守卫 ---
        class_642 currentServer = client.method_1558();
        // Continues only when a server entry exists and its field_3761, lowercased, contains the
        // keyword. Otherwise it returns before any parsing.
        if (currentServer == null || !currentServer.field_3761.toLowerCase().contains(TARGET_SERVER_KEYWORD)) {
            return;
        }

        String rawText = message.toString();

        // A cheap substring filter before any regex work: the dump must contain 商店信息 and at least
        // one of 出售 or 收购.
        if (!rawText.contains("商店信息") || (!rawText.contains("出售") && !rawText.contains("收购"))) {
            return;
        }

        // Stays SELL when no quoted text entry holding 出售 or 收购 is found, even though the filter
        // above passed on a bare substring.
        String type = "SELL"; 
        Matcher typeMatcher = TYPE_PATTERN.matcher(rawText);
        if (typeMatcher.find()) {
            type = typeMatcher.group(1).equals("出售") ? "SELL" : "BUY";
        }

        String item = "unknown"; 
        Matcher itemMatcher = ITEM_ID_PATTERN.matcher(rawText);
        if (itemMatcher.find()) {
            item = itemMatcher.group(1);
        }

        double price = 0.0;
        Matcher priceMatcher = PRICE_PATTERN.matcher(rawText);
        if (priceMatcher.find()) {
            // Commas are dropped as thousands separators, e.g. "$1,250.5" becomes 1250.5. An
            // unparsable price such as "$1.2.3" keeps 0.0.
            try {
                price = Double.parseDouble(priceMatcher.group(1).replace(",", ""));
            } catch (NumberFormatException ignored) {}
        }

        int amount = 0;
        Matcher stockMatcher = STOCK_PATTERN.matcher(rawText);
        if (stockMatcher.find()) {
            amount = Integer.parseInt(stockMatcher.group(2));
        }

        String owner = "unknown";
        Matcher ownerMatcher = OWNER_PATTERN.matcher(rawText);
        if (ownerMatcher.find()) {
            owner = ownerMatcher.group(1);
        }

        // Coordinates come from whatever field_1765 targets when the message arrives. When it is
        // not a block hit, the parsed data is dropped.
        if (client.field_1765 != null && client.field_1765.method_17783() == class_239.class_240.field_1332) {
            class_3965 blockHit = (class_3965) client.field_1765;
            int x = blockHit.method_17777().method_10263();
            int y = blockHit.method_17777().method_10264();
            int z = blockHit.method_17777().method_10260();
            
            // The world string is built the same way as in SignParser, so both sources produce
            // identical world values for the same place.
            String world = client.field_1687.method_27983().method_29177().toString();
            
            BatchUploader.ShopData data = new BatchUploader.ShopData(
                world, x, y, z, owner, type, item, amount, price
            );
            BatchUploader.enqueue(data);
        }
    }
}
