package net.minecraft.server.players;

/** Stand-in for Minecraft's PlayerList: here only the server's view distance in chunks. */
public class PlayerList {
    private final int viewDistance;

    public PlayerList(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
