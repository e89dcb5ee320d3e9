// Stand-in for Minecraft's registry key of a world: only the id it names.
package net.minecraft;

public class class_5321 {
    private final String id;

    public class_5321(String id) {
        this.id = id;
    }

    public String method_29177() {
        return id;
    }
}
