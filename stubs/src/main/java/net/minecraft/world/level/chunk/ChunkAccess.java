// Stand-in for Minecraft's ChunkAccess: a loaded 16x16 chunk of the heightmap level.
package net.minecraft.world.level.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkAccess {
    private final ClientLevel level;
    private final int x, z;

    public ChunkAccess(ClientLevel level, int chunkX, int chunkZ) {
        this.level = level;
        this.x = chunkX;
        this.z = chunkZ;
    }

    /** The first free Y above the surface of the column, as the game's heightmaps give. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        // type is ignored; every heightmap type gives the same value here.
        return level.surfaceY(x * 16 + localX, z * 16 + localZ) + 1;
    }
}
