/*
 * Reads a sign's four text lines, classifies it as a buy or sell shop, and queues a ShopData
 * record only when its content has changed. The first line is the owner, the second gives type and
 * quantity, the third the item, and the fourth the unit price. Two maps keyed by world and
 * coordinates last until clearCache. One remembers the last item name seen at a spot; the other
 * holds the hash of the last content queued there, so repeated scans of an unchanged sign send
 * nothing.
 */
package com.selnovan.logic;

import com.selnovan.network.BatchUploader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2625;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class SignParser {
    
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern PRICE_EXTRACTOR = Pattern.compile("\\$([0-9,.]+)");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");

    private static final Map<String, Integer> contentFingerprints = new ConcurrentHashMap<>();
    private static final Map<String, String> itemCache = new ConcurrentHashMap<>();

    public static void clearCache() {
        contentFingerprints.clear();
        itemCache.clear();
    }

    public static void process(class_2625 sign, class_310 client) {
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each line is trimmed, so a whitespace-only line counts as empty in the checks below.
            lines[i] = sign.method_49853().method_49859(i, false).getString().trim();
        }

        String line1 = lines[0]; 
        String line2 = lines[1]; 
        String line3 = lines[2]; 
        String line4 = lines[3]; 

        // 过滤中文使用者 (CJK汉字范围)
        if (CHINESE_PATTERN.matcher(line1).find()) return;
        if (line1.isEmpty()) return;

        // --- 智能分类 ---
        String type = null;
        boolean isOutOfStock = false;

        // Order matters: 出售 is tested before 缺货, so a second line containing both is an in-stock
        // sell. The out-of-stock variants still get a type, with the amount forced to 0 below.
        if (line2.contains("出售")) type = "SELL";
        else if (line2.contains("缺货")) { type = "SELL"; isOutOfStock = true; }
        else if (line2.contains("收购")) type = "BUY";
        else if (line2.contains("空间不足")) { type = "BUY"; isOutOfStock = true; }

        if (type == null) return;

        if (!line4.contains("单价") || !line4.contains("$")) return;

        // --- 解析价格 ---
        double price = 0.0;
        Matcher pm = PRICE_EXTRACTOR.matcher(line4);
        if (pm.find()) {
            try {
                // "$1,000.5" gives 1000.5. An unparsable value such as "$1.2.3" drops the whole
                // sign rather than keeping 0.
                price = Double.parseDouble(pm.group(1).replace(",", ""));
            } catch (Exception e) { return; }
        } else { return; }

        // --- 解析数量 ---
        int amount = 0;
        if (!isOutOfStock) {
            // The first digit run on the second line is the quantity, e.g. "出售 64" gives 64. With
            // no digits the amount is 1, and a number too large for int leaves it at 0.
            Matcher nm = NUMBER_PATTERN.matcher(line2);
            if (nm.find()) {
                try { amount = Integer.parseInt(nm.group(1)); } catch (Exception ignored) {}
            } else {
                amount = 1;
            }
        } else {
            amount = 0;
        }

        String owner = line1;
        String itemName = line3;

        // --- 坐标 & 物品名缓存 ---
        int x = sign.method_11016().method_10263();
        int y = sign.method_11016().method_10264();
        int z = sign.method_11016().method_10260();
        String world = client.field_1687.method_27983().method_29177().toString();
        String locationKey = world + "," + x + "," + y + "," + z;

        // A blank or "?" third line reuses the name last seen at the same location, and the sign
        // is skipped when nothing is cached. Any other name overwrites the cache entry.
        if (itemName.isEmpty() || itemName.equals("?")) {
            if (itemCache.containsKey(locationKey)) {
                itemName = itemCache.get(locationKey);
            } else {
                return; 
            }
        } else {
            itemCache.put(locationKey, itemName);
        }

        // --- 内存去重 ---
        int currentFingerprint = (owner + type + itemName + amount + price).hashCode();
        if (contentFingerprints.containsKey(locationKey)) {
            int lastFingerprint = contentFingerprints.get(locationKey);
            if (lastFingerprint == currentFingerprint) return;
        }
        // Stored before enqueue, so content counts as sent once it is queued, whatever the
        // upload's outcome.
        contentFingerprints.put(locationKey, currentFingerprint);

        // --- 加入批量队列 ---
        BatchUploader.ShopData data = new BatchUploader.ShopData(
            world, x, y, z, owner, type, itemName, amount, price
        );
        
        BatchUploader.enqueue(data);
    }
}
