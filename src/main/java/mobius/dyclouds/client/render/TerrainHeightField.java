package mobius.dyclouds.client.render;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.FloatBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * A 128x128 world-anchored heightfield texture for the cloud shaders.
 * RG32F: R = ground Y, G = terrain clearance (weighted local mean of the
 * same heights).
 *
 * <p>The window is re-centered on the camera once it has moved far enough,
 * re-sampling and re-uploading the whole texture. Only FULL-status chunk
 * heightmaps are read; unloaded areas read as a default ground Y.
 */
public final class TerrainHeightField {

	public static final int RES = 128;
	public static final float CELL = 2.0f;
	/** Window span in blocks: {@link #RES} cells * {@link #CELL}. */
	private static final float SPAN = RES * CELL;
	private static final float REBUILD_DIST = 24.0f;
	private static final float DEFAULT_Y = -64.0f;

	private static int tex = -1;
	private static FloatBuffer buffer;
	private static final float[] heights = new float[RES * RES];

	private static double centerX = Double.NaN;
	private static double centerZ;
	private static float originX;
	private static float originZ;

	private TerrainHeightField() {}

	/** -1 before the texture is created. */
	public static int texId() {
		return tex;
	}
	/** World X/Z of texel 0 in the current window. */
	public static float originX() {
		return originX;
	}
	public static float originZ() {
		return originZ;
	}
	public static float cell() {
		return CELL;
	}
	public static float res() {
		return RES;
	}

	/**
	 * Re-center the window when the camera moved far enough; otherwise a
	 * no-op. Creates the texture on first use.
	 */
	public static void update (ClientLevel world, double camX, double camZ) {
		if (world == null) {
			return;
		}
		if (tex < 0) {
			create();
		}
		// A NaN center forces a rebuild on the first call. After that, only a move of 24 or more
		// blocks on either axis re-samples.
		if (!Double.isNaN(centerX) && Math.abs(camX - centerX) < REBUILD_DIST
				&& Math.abs(camZ - centerZ) < REBUILD_DIST) {
			return;
		}
		centerX = camX;
		centerZ = camZ;
		// Snaps the origin down to the cell grid so texels stay world-anchored. For camX = 100:
		// (100 - 128) / 2 = -14, floored and times 2 gives -28, so the window covers X -28 to 228.
		originX = (float) (Math.floor((camX - SPAN / 2.0f) / CELL) * CELL);
		originZ = (float) (Math.floor((camZ - SPAN / 2.0f) / CELL) * CELL);
		sampleAndUpload(world);
	}

	private static void create() {
		tex = GL30.glGenTextures();
		// Restores the prior 2D texture binding afterwards, so the game's own binding is left as
		// it was.
		int prior = GL30.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
		GlStateManager._bindTexture(tex);
		GL30.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG32F, RES, RES,
				0, GL30.GL_RG, GL11.GL_FLOAT, (FloatBuffer) null);
		GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
				GL30.GL_CLAMP_TO_EDGE);
		GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
				GL30.GL_CLAMP_TO_EDGE);
		GlStateManager._bindTexture(prior);
		// Holds two floats per texel (R height, G clearance) to match the RG32F layout.
		buffer = MemoryUtil.memAllocFloat(RES * RES * 2);
	}

	/** Full-window refresh. Unloaded columns read the default height. */
	private static void sampleAndUpload (ClientLevel world) {
		int minY = world.getMinY();
		for (int z = 0; z < RES; z++) {
			int gz = Mth.floor(originZ + z * CELL);
			for (int x = 0; x < RES; x++) {
				int gx = Mth.floor(originX + x * CELL);
				heights[z * RES + x] = sampleHeight(world, gx, gz, minY);
			}
		}
		// Must run after every height is sampled, because each clearance value reads neighbouring
		// heights.
		buildClearance();
		buffer.clear();
		for (int i = 0; i < RES * RES; i++) {
			buffer.put(heights[i]).put(clearance[i]);
		}
		// The upload reads from position 0 through the RES*RES*2 floats just written.
		buffer.flip();
		int prior = GL30.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
		GlStateManager._bindTexture(tex);
		GL30.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, RES, RES,
				GL30.GL_RG, GL11.GL_FLOAT, buffer);
		GlStateManager._bindTexture(prior);
	}

	/** 5x5 tent-weighted local mean of the heights. */
	private static final float[] clearance = new float[RES * RES];

	private static void buildClearance() {
		for (int z = 0; z < RES; z++) {
			for (int x = 0; x < RES; x++) {
				float sum = 0.0f;
				float wsum = 0.0f;
				for (int dz = -2; dz <= 2; dz++) {
					for (int dx = -2; dx <= 2; dx++) {
						int sx = x + dx;
						int sz = z + dz;
						if (sx < 0 || sz < 0 || sx >= RES || sz >= RES) {
							continue;
						}
						// Tent weight 3-|d| per axis gives 9 at the center and 1 at the corners.
						// Samples outside the window are skipped, and the center is always inside,
						// so wsum is never zero.
						float w = (3 - Math.abs(dx)) * (3 - Math.abs(dz));
						sum += heights[sz * RES + sx] * w;
						wsum += w;
					}
				}
				clearance[z * RES + x] = sum / wsum;
			}
		}
	}

	private static float sampleHeight (ClientLevel world, int gx, int gz, int minY) {
		// Passing false means a chunk that is not loaded at FULL status returns null instead of
		// being loaded.
		ChunkAccess chunk = world.getChunk(gx >> 4, gz >> 4, ChunkStatus.FULL, false);
		if (chunk == null) {
			return DEFAULT_Y;
		}
		int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, gx & 15, gz & 15);
		// A column whose surface is at or below the world floor reads the same default as an
		// unloaded one.
		return h <= minY ? DEFAULT_Y : h;
	}
}
