package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.mixin.StubMixinService;

/**
 * The class loader of the stand-in host, in the place of Fabric loader's knot loader: child-first
 * for the game, Fabric and mod classes (this mod's and the packages of every mod's {@code main}
 * entrypoint) and the host's in-loader part, which it defines from their class-path bytes passed
 * through Mixin's transformer; everything else comes from the parent. A new loader per launch
 * gives the mod fresh statics.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "com.qualetia.", "stubs.world.", "stubs.launch.Host"};

    static {
        registerAsParallelCapable();
    }

    private final List<String> own = new ArrayList<>(List.of(OWN));

    TransformingClassLoader(ClassLoader parent, List<String> entrypoints) {
        super(parent);
        entrypoints.forEach(main -> own.add(main.substring(0, main.lastIndexOf('.') + 1)));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transform(name, read(name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] read(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static byte[] transform(String name, byte[] bytes) {
        // One class at a time: Mixin's processor keeps shared state across the loaders.
        synchronized (TransformingClassLoader.class) {
            return StubMixinService.transformer().transformClassBytes(name, name, bytes);
        }
    }

    private boolean isOwn(String name) {
        for (String prefix : own) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
