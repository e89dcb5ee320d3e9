/*
 * Wires the mod's client hooks: the end of each client tick runs ShopScanner.onTick, each game
 * chat message goes to ShopChatListener along with the class_310 instance from method_1551, and a
 * disconnect clears SignParser's caches. Clearing them stops fingerprints and remembered item
 * names from one session from suppressing or filling in sign data in the next.
 */
package com.selnovan;

import com.selnovan.logic.ShopChatListener;
import com.selnovan.logic.ShopScanner;
import com.selnovan.logic.SignParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class ExampleModClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // 注册 Tick 事件
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ShopScanner.onTick(client);
        });

        // 注册聊天监听事件
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            class_310 client = class_310.method_1551();
            ShopChatListener.onChatMessage(message, client);
        });

        // 注册断开连接事件 (用于清理缓存)
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            System.out.println("SelnoVan: 断开连接，清理本地缓存...");
            // Without this clear, signs at the same coordinates in a later session would match
            // stale fingerprints and not be sent again.
            SignParser.clearCache();
        });

        System.out.println("SelnoVan 商店爬虫已启动 (V1.2 Final)");
    }
}
