package stubs.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts the stand-in host, doing the loader's part: reads every {@code fabric.mod.json} on the
 * class path, bootstraps Mixin with their mixin configs (once per JVM), and runs {@link Host} in a
 * new {@link TransformingClassLoader}, so the mod meets the game only through its entrypoint and
 * its woven mixins.
 *
 * <p>Command line: {@code [--run-dir DIR] SEED TICKS VIEW_DISTANCE X,Z,DX,DZ [X,Z,DX,DZ ...]},
 * one player per X,Z,DX,DZ (start block x, z and step in blocks per tick).</p>
 */
public final class Launcher {
    private static final String USAGE = "usage: [--run-dir DIR] SEED TICKS VIEW_DISTANCE X,Z,DX,DZ [X,Z,DX,DZ ...]";

    /** The {@code main} entrypoints, set once Mixin is bootstrapped. */
    private static List<String> entrypoints;

    private Launcher() {
    }

    /** What a launch did: chunks generated and read, and quarts the cleaner changed in generated chunks. */
    public record Summary(long chunksGenerated, long chunksReadFromDisk, long quartsChanged) {
    }

    public static void main(String[] args) {
        Summary summary = launch(args);
        System.out.println("chunks generated: " + summary.chunksGenerated());
        System.out.println("chunks read from disk: " + summary.chunksReadFromDisk());
        System.out.println("quarts changed by the cleaner: " + summary.quartsChanged());
    }

    /** Runs the host with the command-line arguments, in this JVM. */
    public static synchronized Summary launch(String... args) {
        int first = args.length > 1 && args[0].equals("--run-dir") ? 2 : 0;
        if (args.length - first < 4) {
            throw new IllegalArgumentException(USAGE);
        }
        Path runDir = Path.of(first == 2 ? args[1] : "run");
        long seed = Long.parseLong(args[first]);
        int ticks = Integer.parseInt(args[first + 1]);
        int viewDistance = Integer.parseInt(args[first + 2]);
        double[][] players = new double[args.length - first - 3][];
        for (int i = 0; i < players.length; i++) {
            String[] parts = args[first + 3 + i].split(",");
            if (parts.length != 4) {
                throw new IllegalArgumentException(USAGE);
            }
            players[i] = new double[4];
            for (int j = 0; j < 4; j++) {
                players[i][j] = Double.parseDouble(parts[j]);
            }
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        String previousGameDir = System.getProperty("fabric.gameDir");
        try {
            Files.createDirectories(runDir);
            // FabricLoader's stand-in reads its game folder (and so the config folder) from here.
            System.setProperty("fabric.gameDir", runDir.toString());
            List<String> mains = bootstrap();
            ClassLoader loader = new TransformingClassLoader(Launcher.class.getClassLoader(), mains);
            thread.setContextClassLoader(loader);
            Method run = Class.forName("stubs.launch.Host", true, loader).getMethod("run",
                    Path.class, long.class, int.class, int.class, double[][].class, List.class);
            long[] counts = (long[]) run.invoke(null, runDir.resolve("world"), seed, ticks, viewDistance, players, mains);
            return new Summary(counts[0], counts[1], counts[2]);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restored so that a launch inside a test run leaves no trace for the next test.
            thread.setContextClassLoader(previous);
            if (previousGameDir == null) {
                System.clearProperty("fabric.gameDir");
            } else {
                System.setProperty("fabric.gameDir", previousGameDir);
            }
        }
    }

    /** Mixin cannot bootstrap twice in a JVM, so later launches reuse the first one's set-up. */
    private static List<String> bootstrap() throws IOException, ReflectiveOperationException {
        if (entrypoints != null) {
            return entrypoints;
        }
        List<String> mains = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                addStrings(mod.get("mixins"), configs);
                JsonObject points = mod.getAsJsonObject("entrypoints");
                // Only main entrypoints are read; a Fabric dedicated server also runs its server
                // entrypoints.
                addStrings(points == null ? null : points.get("main"), mains);
            }
        }
        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        // Fabric loader moves Mixin through its phases the same way; the method is package-private.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        entrypoints = List.copyOf(mains);
        return entrypoints;
    }

    private static void addStrings(JsonElement array, List<String> out) {
        if (array != null) {
            // Takes string entries only; fabric.mod.json also allows objects (a mixin config with
            // an environment, an entrypoint with an adapter), and getAsString throws on those.
            array.getAsJsonArray().forEach(element -> out.add(element.getAsString()));
        }
    }
}
