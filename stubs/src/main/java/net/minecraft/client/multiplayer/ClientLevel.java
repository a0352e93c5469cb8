// Stand-in for Minecraft's ClientLevel: terrain from a grey heightmap (one pixel per column, centred on 0,0;
// grey = surface Y), day/game time and weather levels.
package net.minecraft.client.multiplayer;

import java.awt.image.BufferedImage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientLevel {
    private final int[] heights;
    private final int sizeX, sizeZ;
    private long gameTime, dayTime;
    private float rainLevel, thunderLevel;

    public ClientLevel(BufferedImage heightmap) {
        sizeX = heightmap.getWidth();
        sizeZ = heightmap.getHeight();
        heights = new int[sizeX * sizeZ];
        for (int z = 0; z < sizeZ; z++) {
            for (int x = 0; x < sizeX; x++) {
                heights[z * sizeX + x] = heightmap.getRaster().getSample(x, z, 0);
            }
        }
    }

    /** Block X of the heightmap's first column (and likewise Z). */
    public int minX() { return -sizeX / 2; }
    public int minZ() { return -sizeZ / 2; }
    public int sizeX() { return sizeX; }
    public int sizeZ() { return sizeZ; }

    /** Y of the top block of a column inside the heightmap. */
    public int surfaceY(int x, int z) {
        return heights[(z - minZ()) * sizeX + (x - minX())];
    }

    /** Null for a chunk not wholly inside the heightmap: it is not loaded. */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        int x0 = chunkX * 16 - minX(), z0 = chunkZ * 16 - minZ();
        if (x0 < 0 || z0 < 0 || x0 + 16 > sizeX || z0 + 16 > sizeZ) {
            return null;
        }
        return new ChunkAccess(this, chunkX, chunkZ);
    }

    /**
     * Fixed at -64 here in every dimension; the game takes it from the dimension type.
     */
    public int getMinY() { return -64; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setGameTime(long time) { gameTime = time; }
    public void setDayTime(long time) { dayTime = time; }

    /** One game tick: both clocks advance. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /**
     * partialTick is ignored here; the game blends the previous and current tick's rain levels.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }
    public void setRainLevel(float level) { rainLevel = level; }
    public void setThunderLevel(float level) { thunderLevel = level; }
}
