// Stand-in for Minecraft's text component: its plain text and its dump.
package net.minecraft;

public class class_2561 {
    private final String plain;
    private final String dump;

    public class_2561(String plain, String dump) {
        this.plain = plain;
        this.dump = dump;
    }

    public String getString() {
        return plain;
    }

    @Override
    public String toString() {
        return dump;
    }
}
