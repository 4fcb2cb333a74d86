package net.minecraft.world.phys;

/** Stand-in for Minecraft's Vec3: an immutable position read through public fields. */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
