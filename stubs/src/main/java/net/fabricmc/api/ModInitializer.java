package net.fabricmc.api;

/** Stand-in for Fabric's ModInitializer: the {@code main} entrypoint of a mod. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
