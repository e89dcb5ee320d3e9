// Stand-in for Minecraft's chunk: the block entities it holds, by position.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final boolean empty;
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(boolean empty) {
        this.empty = empty;
    }

    public boolean method_12223() {
        return empty;
    }

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }
}
