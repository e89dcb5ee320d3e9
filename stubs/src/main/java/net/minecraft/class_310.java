// Stand-in for Minecraft's game client: holds its server entry, world, player and crosshair target.
package net.minecraft;

public class class_310 {
    private static class_310 running;

    public class_642 serverEntry;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_239 field_1765;

    public class_310() {
        running = this;
    }

    public static class_310 method_1551() {
        return running;
    }

    public class_642 method_1558() {
        return serverEntry;
    }
}
