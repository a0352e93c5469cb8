/*
 * Answers on the CPU whether a point is cloud. Each layer is a float block d at offset o, a
 * multiple of VoxelCloudRenderer.LAYER_FLOATS. Callers first push shared state: setRegion for the
 * band test and setStuck for terrain clumps. layerCloud then tries the region band, then the
 * clumps, then the noise field. The static fields are that shared state, and every query reads it
 * until it is replaced.
 */
package mobius.dyclouds.client.render;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.config.DynamicSkies;

/**
 * CPU mirror of the cloud density rule in {@code cloud_compute.comp}: the same value noise
 * ({@link DynamicSkies#noise}), region band and stuck clumps, so the answers match
 * the GPU voxels. Terrain and the satellite field are left out.
 */
public final class CloudNoise {

	private static float regionScale;
	/**
	 * Empty until setRegion runs. That is harmless at first, because the initial regionScale of 0
	 * makes inBand return before indexing them.
	 */
	private static float[] bandLo = new float[0];
	private static float[] bandHi = new float[0];
	private static float[] stuck = new float[0];
	private static int stuckCount;
	private static float stuckWindX, stuckWindZ;

	private CloudNoise() {}

	/**
	 * The arrays are stored by reference and need one entry per layer index. A scale of zero or
	 * less turns the band test off, so every layer counts as present.
	 */
	public static void setRegion (float scale, float[] lo, float[] hi) {
		regionScale = scale;
		bandLo = lo;
		bandHi = hi;
	}

	/** Clumps in world coordinates, 4 floats each (x, y, z, radius); the wind is the field's drift. */
	public static void setStuck (float[] data, int count, float windX, float windZ) {
		stuck = data;
		stuckCount = count;
		stuckWindX = windX;
		stuckWindZ = windZ;
	}

	/** Whether layer {@code layer} exists at cloud-local x/z (its region band). */
	public static boolean inBand (int layer, float x, float z) {
		if (regionScale <= 0f) {
			return true;
		}
		float r = DynamicSkies.region(x, z, regionScale);
		return r >= bandLo[layer] && r <= bandHi[layer];
	}

	/** Whether the voxel centred at cloud-local (x, y, z) is cloud for the layer at {@code o}. */
	public static boolean layerCloud (float[] d, int o, float x, float y, float z) {
		// The layer index is derived from the offset, so o must point at the start of a layer
		// block.
		int layer = o / VoxelCloudRenderer.LAYER_FLOATS;
		if (!inBand(layer, x, z)) {
			return false;
		}
		if (stuckHit(d[o], d[o + 3], x, y, z)) {
			return true;
		}
		return fieldCloud(d, o, layer, x, y, z);
	}

	/** The noise part of the rule. */
	private static boolean fieldCloud (float[] d, int o, int layer, float x, float y, float z) {
		float cov = d[o + 2];
		int seed = layer * 1013 + 17;
		// Footprint d[o+1] sets the feature size and is floored at 1 so it never divides by zero.
		// d[o+7] stretches the pattern along x only.
		float inv = 1f / Math.max(d[o + 1], 1f);
		float qx = x * (1f / Math.max(d[o + 7], 0.1f)) * inv;
		float qz = z * inv;
		// Contrast stretch around 0.5. An fbm value of 0.7 becomes 0.2 * 2.2 + 0.5 = 0.94, clamped
		// into 0..1.
		float f = Math.max(0f, Math.min(1f, (fbm(qx, qz, seed) - 0.5f) * 2.2f + 0.5f));
		float t = 1f - cov;
		// Coverage sets the threshold. With cov 0.4, only f above 0.6 is cloud, so higher coverage
		// lets more of the field through.
		if (f <= t) {
			return false;
		}
		// dn rescales the excess over the threshold to 0..1. For example, f 0.8 with cov 0.4 gives
		// (0.8 - 0.6) / 0.4 = 0.5.
		float dn = Math.min((f - t) * (1f / Math.max(cov, 0.01f)), 1f);
		float h = Math.min(dn + d[o + 4] * dn * (1f - dn), 1f);
		// d[o+10] blends a flat-topped profile with the rounder h. The flat profile is at full
		// height once dn reaches 0.25. In h, d[o+4] bulges the middle range upward.
		float shape = (1f - d[o + 10]) * Math.min(1f, dn * 4f) + d[o + 10] * h;
		// The base moves up or down by up to d[o+6] blocks with finer 2D noise. The top moves by
		// up to d[o+5] with the 3D noise below.
		float bottom = d[o] + d[o + 6] * (DynamicSkies.noise(qx * 4f, qz * 4f, seed + 5) * 2f - 1f);
		float e = d[o + 5] * (noise3(x * 0.0833f, y * 0.0833f, z * 0.0833f, seed + 9) * 2f - 1f);
		return y >= bottom && y <= d[o] + d[o + 3] * shape + e;
	}

	/** A clump belongs to the layer whose [base, base + thickness] holds its centre. */
	private static boolean stuckHit (float base, float thick, float x, float y, float z) {
		for (int i = 0; i < stuckCount; i++) {
			float sy = stuck[i * 4 + 1];
			// Clumps whose centre lies outside this layer's vertical span, with one block of slack
			// on each side, are skipped.
			if (sy < base - 1f || sy > base + thick + 1f) {
				continue;
			}
			// Adding the wind turns cloud-local coordinates into the world coordinates the clumps
			// are stored in.
			float dx = x + stuckWindX - stuck[i * 4];
			float dz = z + stuckWindZ - stuck[i * 4 + 2];
			// Scaling dy by 1.5 squashes each clump into an ellipsoid whose height is two thirds
			// of its radius.
			float dy = (y - sy) * 1.5f;
			float r = stuck[i * 4 + 3];
			if (dx * dx + dz * dz + dy * dy < r * r) {
				return true;
			}
		}
		return false;
	}

	/** Vertical darkening: 1 at the layer top, 1 - gradient at its base. */
	public static float gradientShade (float[] d, int o, float y) {
		// t is the height fraction inside the layer. With gradient 0.35, the base gives 0.65 and
		// the top gives 1.
		float t = Math.max(0f, Math.min(1f, (y - d[o]) / Math.max(d[o + 3], 1f)));
		return 1f - d[o + 8] * (1f - t);
	}

	/** Three octaves of {@link DynamicSkies#noise}, 0..1. */
	private static float fbm (float x, float z, int seed) {
		float n = DynamicSkies.noise(x, z, seed) * 0.5f;
		n += DynamicSkies.noise(x * 2f, z * 2f, seed + 1) * 0.25f;
		n += DynamicSkies.noise(x * 4f, z * 4f, seed + 2) * 0.125f;
		// The octave weights 0.5 + 0.25 + 0.125 sum to 0.875, and 1.1428572 is its reciprocal,
		// which rescales the total back toward 0..1.
		return n * 1.1428572f;
	}

	/**
	 * Builds 3D noise by blending two 2D samples with a smoothstep weight in y.
	 */
	private static float noise3 (float x, float y, float z, int seed) {
		float fy = (float) Math.floor(y);
		float ty = y - fy;
		ty = ty * ty * (3f - 2f * ty);
		// Two 2D slices, a differently seeded lattice per integer y.
		int s = seed + (int) fy * 31;
		float a = DynamicSkies.noise(x, z, s);
		return a + (DynamicSkies.noise(x, z, s + 31) - a) * ty;
	}
}
