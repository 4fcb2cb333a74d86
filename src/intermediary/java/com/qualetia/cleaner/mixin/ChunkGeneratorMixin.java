package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.class_1923;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the biome-population method {@code method_38327}.
 *
 * <p>Two injection points:</p>
 * <ul>
 *   <li>{@code HEAD}: mark the chunk as having reached the biomes stage in
 *       the warmup state.</li>
 *   <li>{@code TAIL}: all biomes are populated; run the cleaner unless
 *       disabled or outside the overworld.</li>
 * </ul>
 */
@Mixin(class_3754.class)
public abstract class ChunkGeneratorMixin {

    /**
     * Runs before population, so the chunk is marked even if population later throws; the same two
     * checks as the TAIL hook mean only chunks the cleaner will see get marked.
     */
    @Inject(method = "method_38327", at = @At("HEAD"))
    private void biomecleaner$onBiomesStarted(class_6748 blender, class_7138 randomState,
            class_5138 structureManager, class_2791 chunk, CallbackInfo ci) {
        if (!PlatformConfigReader.isEnabled()) {
            return;
        }
        // The cast through Object is needed because this mixin class is not declared as that type
        // at compile time; at runtime it is merged into it.
        if (!DimensionFilter.isOverworld((class_2794) (Object) this)) {
            return;
        }
        final class_1923 pos = chunk.method_12004();
        // Passes the chunk position's two coordinate fields in the order the warmup state expects.
        WarmupState.getInstance().markBiomeStageReached(pos.field_9181, pos.field_9180);
    }

    /**
     * Runs after population finishes, so the cleaner sees the chunk's full set of biomes.
     */
    @Inject(method = "method_38327", at = @At("TAIL"))
    private void biomecleaner$onBiomesCreated(class_6748 blender, class_7138 randomState,
            class_5138 structureManager, class_2791 chunk, CallbackInfo ci) {
        if (!PlatformConfigReader.isEnabled()) {
            return;
        }
        final class_2794 generator = (class_2794) (Object) this;
        if (!DimensionFilter.isOverworld(generator)) {
            return;
        }
        // The same random state passed to population is handed on, so the cleaner works from the
        // same generator inputs.
        CleanerProcessor.process(generator, chunk, randomState);
    }
}
