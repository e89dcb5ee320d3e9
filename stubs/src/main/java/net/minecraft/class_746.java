// Stand-in for Minecraft's client player: only where it stands.
package net.minecraft;

public class class_746 {
    public class_2338 pos = new class_2338(0, 64, 0);

    public class_1923 method_31476() {
        return new class_1923(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }
}
