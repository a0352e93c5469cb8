/*
 * update runs each frame. It measures the frame time, rescans a square of terrain around the
 * camera every half second, then grows or fades each clump and drops the dead ones. The clumps
 * list is the only shared state. uniformData and count feed the shaders, meshKey signals when a
 * rebuild is due, and notifyFieldChanged resets everything.
 */
package mobius.dyclouds.client.render;

import java.util.ArrayList;
import java.util.List;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Clumps of cloud held on terrain that rises into a cloud layer. Clumps live in world
 * coordinates, so they stay put while the field drifts with the wind. Each grows toward
 * {@link #MAX_RADIUS} while its column still reaches into a layer and shrinks away otherwise.
 */
public final class StuckClouds {

	/** Clumps the shaders' StuckData arrays hold (4 floats each). */
	public static final int MAX = 32;
	private static final int STEP = 8;
	/**
	 * The scan covers ±REACH blocks around the camera on a STEP grid, which gives 33 by 33 sample
	 * points.
	 */
	private static final int REACH = 128;
	private static final float MAX_RADIUS = 24f;
	private static final float GROW_PER_SEC = 3f;
	private static final float FADE_PER_SEC = 6f;
	private static final long SCAN_NANOS = 500_000_000L;

	/** x, y, z, radius, alive (1 while the terrain still qualifies). */
	private static final List<float[]> clumps = new ArrayList<>();
	private static long lastNanos;
	private static long lastScan;

	private StuckClouds() {}

	public static void update (ClientLevel world, double camX, double camZ, double windX, double windZ,
			float[] layerData, int layerCount, boolean paused) {
		if (world == null) {
			clumps.clear();
			return;
		}
		long now = System.nanoTime();
		// dt is zero on the first call and capped at a quarter second. After a stall, a clump
		// therefore grows at most 0.75 blocks in one step.
		float dt = lastNanos == 0 ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
		lastNanos = now;
		// The clock still advances while paused, so resuming does not produce one large dt.
		if (paused) {
			return;
		}
		if (now - lastScan >= SCAN_NANOS) {
			lastScan = now;
			scan(world, camX, camZ, windX, windZ, layerData, layerCount);
		}
		clumps.removeIf(c -> {
			// Alive clumps grow 3 blocks per second up to 24. Dead ones shrink 6 per second and
			// are removed once their radius reaches zero.
			c[3] = c[4] > 0f ? Math.min(MAX_RADIUS, c[3] + GROW_PER_SEC * dt) : c[3] - FADE_PER_SEC * dt;
			return c[4] == 0f && c[3] <= 0f;
		});
	}

	private static void scan (ClientLevel world, double camX, double camZ, double windX, double windZ,
			float[] d, int layerCount) {
		// Existing clumps are rechecked first. A clump stays alive only while it is near the
		// camera and its column still reaches a layer present at that spot.
		for (float[] c : clumps) {
			int h = height(world, (int) c[0], (int) c[2]);
			boolean near = Math.abs(c[0] - camX) <= REACH + STEP && Math.abs(c[2] - camZ) <= REACH + STEP;
			// Subtracting the wind turns the world position into cloud-local coordinates for the
			// band test.
			c[4] = near && layerAt(world, d, layerCount, h, c[0] - (float) windX, c[2] - (float) windZ) >= 0 ? 1f : 0f;
		}
		// floorDiv snaps the corner onto the STEP grid, negative coordinates included, so grid
		// points stay fixed as the camera moves.
		int x0 = Math.floorDiv((int) Math.floor(camX) - REACH, STEP) * STEP;
		int z0 = Math.floorDiv((int) Math.floor(camZ) - REACH, STEP) * STEP;
		for (int gz = z0; gz <= z0 + 2 * REACH; gz += STEP) {
			// Adding stops at MAX clumps. The taken check keeps each new clump at least MAX_RADIUS
			// away from every existing one.
			for (int gx = x0; gx <= x0 + 2 * REACH && clumps.size() < MAX; gx += STEP) {
				int h = height(world, gx, gz);
				if (layerAt(world, d, layerCount, h, gx - (float) windX, gz - (float) windZ) < 0 || taken(gx, gz)) {
					continue;
				}
				// Centred in its block, starting at radius 0 and marked alive.
				clumps.add(new float[] {gx + 0.5f, h, gz + 0.5f, 0f, 1f});
			}
		}
	}

	/** The first layer whose [base, base + thickness] holds height h and exists at this spot, or -1. */
	private static int layerAt (ClientLevel world, float[] d, int layerCount, int h, float localX, float localZ) {
		// An unloaded chunk makes height return Integer.MIN_VALUE, which lands here and yields no
		// layer.
		if (h <= world.getMinY()) {
			return -1;
		}
		for (int i = 0; i < layerCount; i++) {
			int o = i * VoxelCloudRenderer.LAYER_FLOATS;
			if (h >= d[o] && h <= d[o] + d[o + 3] && CloudNoise.inBand(i, localX, localZ)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean taken (int x, int z) {
		for (float[] c : clumps) {
			float dx = c[0] - x;
			float dz = c[2] - z;
			if (dx * dx + dz * dz < MAX_RADIUS * MAX_RADIUS) {
				return true;
			}
		}
		return false;
	}

	private static int height (ClientLevel world, int x, int z) {
		// The false argument asks only for chunks that are already loaded. x & 15 picks the column
		// inside the chunk, and this also works for negative x.
		ChunkAccess chunk = world.getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
		return chunk == null ? Integer.MIN_VALUE : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
	}

	public static int count () {
		return clumps.size();
	}

	/** 4 floats per clump: world x, y, z, radius. */
	public static float[] uniformData () {
		// Packs the first four floats of each clump and drops the alive flag.
		float[] out = new float[clumps.size() * 4];
		for (int i = 0; i < clumps.size(); i++) {
			System.arraycopy(clumps.get(i), 0, out, i * 4, 4);
		}
		return out;
	}

	/** The layers changed: drop every clump so new ones grow in for the new field. */
	public static void notifyFieldChanged () {
		clumps.clear();
		// Resetting lastScan makes the next update rescan at once.
		lastScan = 0;
	}

	/** Changes when a clump appears, goes or its radius crosses a 4-block step. */
	public static long meshKey () {
		long k = clumps.size();
		for (float[] c : clumps) {
			// The key folds in position and radius / 4, truncated to long. Only whole-block moves
			// and 4-block radius steps change it.
			k = k * 31 + (long) c[0] * 73856093L + (long) c[2] * 19349663L + (long) (c[3] / 4f);
		}
		return k;
	}
}
