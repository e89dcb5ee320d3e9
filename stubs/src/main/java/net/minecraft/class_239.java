// Stand-in for Minecraft's hit result: only its kind.
package net.minecraft;

public class class_239 {
    private final class_240 kind;

    public class_239(class_240 kind) {
        this.kind = kind;
    }

    public class_240 method_17783() {
        return kind;
    }

    /** field_1333 is a miss, field_1332 a block. */
    public enum class_240 {
        field_1333,
        field_1332
    }
}
