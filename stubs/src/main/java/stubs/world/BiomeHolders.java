package stubs.world;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** The stand-in biome registry: one holder per id, so holders compare by identity as in Minecraft. */
public final class BiomeHolders {
    private static final Map<String, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();

    private BiomeHolders() {
    }

    /** The holder of {@code id} (e.g. {@code minecraft:plains}), the same instance on every call. */
    public static Holder<Biome> of(String id) {
        // Any id gets a holder here; Minecraft's registry has none for unregistered ids.
        return HOLDERS.computeIfAbsent(id, key -> new Reference(ResourceKey.create(ResourceLocation.parse(key))));
    }

    private static final class Reference implements Holder<Biome> {
        private final ResourceKey<Biome> key;
        private final Biome biome = new Biome();

        Reference(ResourceKey<Biome> key) {
            this.key = key;
        }

        @Override
        public Optional<ResourceKey<Biome>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Biome value() {
            return biome;
        }

        @Override
        public String toString() {
            return key.location().toString();
        }
    }
}
