// Stand-in for Minecraft's ChunkStatus: only FULL chunks exist on the client here.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    /**
     * Only FULL exists here.
     */
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
