// Stand-in for the loader's transforming class loader: game and mod classes are defined here through the
// Mixin transformer; libraries come from the parent.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * A class is defined here only when its class file, found through the parent, lies under one of
 * the root URL prefixes, and its bytes first pass through the Mixin transformer; java.* names,
 * this package and everything else are loaded by the parent.
 */
public class TransformingClassLoader extends ClassLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("Mixin");
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final String OWN_PACKAGE = TransformingClassLoader.class.getPackageName() + ".";

    static {
        registerAsParallelCapable();
    }

    /** URL prefixes of the class-path roots that hold the game and the mods. */
    private final List<String> roots;

    public TransformingClassLoader(ClassLoader parent, List<String> roots) {
        super("game", parent);
        this.roots = roots;
        StandInMixinService.loader = this;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = name.startsWith("java.") || name.startsWith(OWN_PACKAGE) ? null
                        : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || roots.stream().noneMatch(url.toString()::startsWith)) {
                    return getParent().loadClass(name);
                }
                c = define(name, url);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        byte[] woven = StandInMixinService.transformer().transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
        if (woven != bytes) {
            logApplied(name, woven);
        }
        return defineClass(name, woven, 0, woven.length);
    }

    /** Logs each mixin whose members were merged into the class (Mixin marks them @MixinMerged). */
    private static void logApplied(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        node.methods.stream().filter(m -> m.visibleAnnotations != null).flatMap(m -> m.visibleAnnotations.stream())
                .filter(a -> a.desc.equals(MERGED)).map(a -> a.values.get(a.values.indexOf("mixin") + 1)).distinct()
                .forEach(mixin -> LOGGER.info("Mixin applied: {} -> {}", mixin, name));
    }
}
