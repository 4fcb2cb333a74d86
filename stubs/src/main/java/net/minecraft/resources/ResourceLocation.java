package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespaced id such as {@code minecraft:plains}. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses {@code namespace:path}; an id without a colon is in the {@code minecraft} namespace. */
    public static ResourceLocation parse(String id) {
        // Unchecked, unlike Minecraft, which rejects invalid characters.
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
