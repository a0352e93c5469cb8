// Stand-in for Minecraft's ResourceManager: assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.net.URL;
import net.minecraft.resources.Identifier;

/**
 * A concrete class, where Minecraft's ResourceManager is an interface; the first class-path match
 * wins, with no pack ordering.
 */
public class ResourceManager {
    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        if (url == null) {
            throw new FileNotFoundException(id.toString());
        }
        return new Resource(url);
    }
}
