// Stand-in for Minecraft's client world: its id and the chunks loaded in it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 {
    private final class_5321 key;
    private final Map<String, class_2818> chunks = new HashMap<>();

    public class_638(String id) {
        this.key = new class_5321(id);
    }

    public class_5321 method_27983() {
        return key;
    }

    /** The chunk at these chunk coordinates; an empty one where none is loaded. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        class_2818 chunk = chunks.get(chunkX + "," + chunkZ);
        return chunk != null ? chunk : new class_2818(true);
    }

    /** Loads the chunk holding this block position, if it is not loaded yet, and returns it. */
    public class_2818 loadChunk(class_2338 pos) {
        return chunks.computeIfAbsent((pos.method_10263() >> 4) + "," + (pos.method_10260() >> 4), k -> new class_2818(false));
    }
}
