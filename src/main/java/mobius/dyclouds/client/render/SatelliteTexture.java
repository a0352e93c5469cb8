/*
 * Keeps a GPU copy of the newest satellite coverage grid, on the render thread. update compares
 * the latest field with the last uploaded one by identity and uploads only on change. Each upload
 * bumps a version counter so users can tell a fresh texture from an old one. originX and originZ
 * place the square in world space, using the field centre and the configured radius times
 * SAT_OVERSCAN.
 */
package mobius.dyclouds.client.render;

import com.mojang.blaze3d.opengl.GlStateManager;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.SatelliteClouds;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33C;

/**
 * R32F texture of the latest {@link SatelliteClouds} field (R = coverage 0..1), linear and
 * clamped. Texel row 0 is the north edge (smallest Z), column 0 the west edge (smallest X); the
 * texture spans the field centre ± RegionHalfBlocks on both axes, starting at
 * ({@link #originX()}, {@link #originZ()}).
 */
public final class SatelliteTexture {

	/**
	 * -1 until the first upload creates the texture. The same id is then reused for every later
	 * field.
	 */
	private static int tex = -1;
	private static int version;
	private static SatelliteClouds.Field uploaded;

	private SatelliteTexture() {}

	/** Render thread: uploads the field when a new one arrived; a cleared field makes it not ready. */
	public static void update() {
		SatelliteClouds.Field f = SatelliteClouds.latest();
		if (f == uploaded) {
			return;
		}
		uploaded = f;
		// A cleared field is still recorded as seen, so ready() turns false while the last texture
		// stays allocated.
		if (f == null) {
			return;
		}
		// The previous 2D binding is saved and restored so the upload leaves the game's texture
		// state as it found it.
		int prior = GL30.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
		if (tex < 0) {
			tex = GL30.glGenTextures();
			GlStateManager._bindTexture(tex);
			GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
			GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		}
		GlStateManager._bindTexture(tex);
		// Reallocates on every upload, so fields of different sizes work. The coverage buffer must
		// hold size * size floats.
		GL30.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, f.size(), f.size(), 0,
				GL11.GL_RED, GL11.GL_FLOAT, f.coverage());
		GlStateManager._bindTexture(prior);
		version++;
	}

	public static boolean ready() {
		return uploaded != null;
	}

	public static int version() {
		return version;
	}

	public static int texId() {
		return tex;
	}

	private static double halfBlocks() {
		return DynamicCloudsConfig.get().renderRadiusBlocks() * VoxelCloudRenderer.SAT_OVERSCAN;
	}

	/** World X of the texture's west edge: field centre minus RegionHalfBlocks. */
	public static double originX() {
		return uploaded == null ? 0.0 : uploaded.centerWorldX() - halfBlocks();
	}

	/** World Z of the texture's north edge. */
	public static double originZ() {
		return uploaded == null ? 0.0 : uploaded.centerWorldZ() - halfBlocks();
	}
}
