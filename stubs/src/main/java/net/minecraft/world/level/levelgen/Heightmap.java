// Stand-in for Minecraft's Heightmap types (the heightmap world has no leaves or fluids, so they agree).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /**
         * Only two types.
         */
        WORLD_SURFACE, MOTION_BLOCKING
    }
}
