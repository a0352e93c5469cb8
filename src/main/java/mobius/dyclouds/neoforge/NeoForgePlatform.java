package mobius.dyclouds.neoforge;

import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import net.neoforged.fml.loading.FMLPaths;

/** {@link Platform} on NeoForge. */
public final class NeoForgePlatform implements Platform {
    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
