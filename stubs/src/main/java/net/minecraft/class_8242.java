// Stand-in for Minecraft's sign text: its four lines.
package net.minecraft;

public class class_8242 {
    private final class_2561[] lines;

    public class_8242(class_2561... lines) {
        this.lines = lines;
    }

    public class_2561 method_49859(int line, boolean filtered) {
        return lines[line];
    }
}
