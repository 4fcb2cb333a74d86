package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Holder: a registry entry, compared by identity, with its key. */
public interface Holder<T> {
    Optional<ResourceKey<T>> unwrapKey();

    T value();
}
