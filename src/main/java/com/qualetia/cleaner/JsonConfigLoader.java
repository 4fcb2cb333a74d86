package com.qualetia.cleaner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and creates the advanced config file ({@code biomecleaner-advanced.json}), which holds
 * per-biome size thresholds:
 * <pre>{ "biome_thresholds": { "minecraft:mushroom_fields": 64 } }</pre>
 */
public final class JsonConfigLoader {

    private static final String BIOME_THRESHOLDS = "biome_thresholds";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonConfigLoader() {
    }

    /**
     * The advanced config as written.
     *
     * @param biomeThresholds biome id to size threshold in quarts, not yet checked against any
     *                        biome source
     */
    public record JsonConfigData(Map<String, Integer> biomeThresholds) {
    }

    /** Writes the default file (no per-biome thresholds) when none exists, so owners find the format. */
    public static void ensureConfigExists(Path path) throws IOException {
        if (Files.exists(path)) {
            return;
        }
        // toAbsolutePath ensures that a bare file name still has a parent directory to create.
        Files.createDirectories(path.toAbsolutePath().getParent());
        JsonObject root = new JsonObject();
        root.add(BIOME_THRESHOLDS, new JsonObject());
        Files.writeString(path, GSON.toJson(root));
    }

    /**
     * Loads the file. A threshold that is not a whole number is logged and skipped; a file that is
     * not a JSON object fails as an {@link IOException}, which every caller already reports.
     */
    public static JsonConfigData load(Path path) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(path)) {
            // getAsJsonObject throws IllegalStateException for an array or primitive root; an
            // empty file parses to JsonNull and throws here as well.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("not a JSON object: " + e.getMessage(), e);
        }
        Map<String, Integer> thresholds = new LinkedHashMap<>();
        JsonElement section = root.get(BIOME_THRESHOLDS);
        // A missing section gives no thresholds without a warning; a section that is present but
        // not an object is warned about.
        if (section != null && section.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : section.getAsJsonObject().entrySet()) {
                try {
                    // intValueExact accepts 64.0 but throws on 64.5 and 3000000000; a nested
                    // object or array throws from getAsJsonPrimitive.
                    thresholds.put(entry.getKey(), entry.getValue().getAsJsonPrimitive().getAsBigDecimal().intValueExact());
                } catch (RuntimeException e) {
                    CleanerMod.LOGGER.warn("Biome threshold {} = {} is not a whole number, skipped",
                            entry.getKey(), entry.getValue());
                }
            }
        } else if (section != null) {
            CleanerMod.LOGGER.warn("{} in {} is not an object, ignored", BIOME_THRESHOLDS, path);
        }
        // Map.copyOf gives an unmodifiable map with no fixed iteration order.
        return new JsonConfigData(Map.copyOf(thresholds));
    }
}
