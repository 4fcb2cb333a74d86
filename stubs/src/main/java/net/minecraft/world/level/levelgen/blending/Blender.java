package net.minecraft.world.level.levelgen.blending;

/** Stand-in for Minecraft's Blender: blends new chunks into old terrain; the stand-in never blends. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
