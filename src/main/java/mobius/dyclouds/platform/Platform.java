package mobius.dyclouds.platform;

import java.nio.file.Path;

/** What the mod needs of its loader; the loader entry installs one before anything else runs. */
public interface Platform {

    /** Folder that holds the mod's config file. */
    Path configDir();

    static void install(Platform platform) {
        Holder.instance = platform;
    }

    static Platform get() {
        return Holder.instance;
    }

    final class Holder {
        private static Platform instance;

        private Holder() {}
    }
}
