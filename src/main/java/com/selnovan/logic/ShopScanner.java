/*
 * Drives sign scanning and upload timing from the client tick. Once field_1687 and field_1724 are
 * set and the server check passes, BatchUploader gets its age check on every tick. On every 100th
 * such tick, the scanner walks the 7×7 chunk square around field_1724's chunk and passes each
 * class_2625 entry from each chunk's method_12214 map to SignParser.process.
 */
package com.selnovan.logic;

import com.selnovan.network.BatchUploader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2625;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public class ShopScanner {
    private static int tickCounter = 0;
    private static final String TARGET_SERVER_KEYWORD = "simmc";

    public static void onTick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;

        // --- 全局服务器守卫 ---
        class_642 currentServer = client.method_1558();
        if (currentServer == null || !currentServer.field_3761.toLowerCase().contains(TARGET_SERVER_KEYWORD)) {
            return; // ❌ 不是目标服务器，绝对不执行任何扫描逻辑！
        }

        // Runs before the 100-tick throttle, so the uploader's 20-second age flush isn't delayed
        // by the scan interval.
        BatchUploader.onTick();

        tickCounter++;
        // The counter only advances on ticks that pass both guards, so time spent on other servers
        // or menus doesn't count toward a scan.
        if (tickCounter < 100) return; 
        tickCounter = 0;

        class_1923 playerChunkPos = client.field_1724.method_31476();
        // Offsets run from -3 to 3 on each axis, giving 49 chunks per scan.
        int radius = 3; 

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                class_2818 chunk = client.field_1687.method_8497(playerChunkPos.field_9181 + x, playerChunkPos.field_9180 + z);

                // Skips null chunks and those for which method_12223 returns true.
                if (chunk == null || chunk.method_12223()) continue;

                chunk.method_12214().forEach((pos, be) -> {
                    if (be instanceof class_2625 sign) {
                        SignParser.process(sign, client);
                    }
                });
            }
        }
    }
}
