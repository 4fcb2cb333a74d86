package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's ServerPlayer: an id, a position and a yaw, moved by the stand-in host. */
public class ServerPlayer {
    private final UUID uuid;
    private volatile Vec3 position;
    private volatile float yRot;

    public ServerPlayer(UUID uuid, double x, double z) {
        this.uuid = uuid;
        this.position = new Vec3(x, 64, z);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Yaw in degrees, Minecraft's way: 0 faces +Z, 90 faces -X. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }
}
