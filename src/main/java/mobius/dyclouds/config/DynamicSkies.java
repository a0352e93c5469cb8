/*
 * Maps a weather stage to its layer list and supplies the value noise that everything else
 * samples. noise hashes the four lattice corners around a point and blends them with smoothstep,
 * and region combines two octaves of it. No state is kept, so every result depends only on the
 * arguments.
 */
package mobius.dyclouds.config;

/**
 * Dynamic weather: per-stage layers that exist only in parts of the map. A large-scale region
 * noise (-1..1) decides where: a layer shows where the region value lies in its band; ±9 is
 * everywhere. The cloud shaders and CloudNoise use the same {@link #region} rule.
 */
public final class DynamicSkies {

	/**
	 * A band edge of ±9 lies outside the -1..1 region range, so that side of the band is
	 * unbounded.
	 */
	private static final float ALL = 9f;

	private DynamicSkies () {
	}

	public record DynLayer(ShapeType type, float coverage, float bandLo, float bandHi) {
	}

	public static DynLayer[] layersFor (WeatherState state) {
		return switch (state) {
			// In EXTREMELY_SUNNY, cumulus appears only where region ≥ 0.25 and cirrus only where
			// it is ≤ -0.2, so the ground between them stays clear.
			case EXTREMELY_SUNNY -> new DynLayer[] {
					new DynLayer(ShapeType.CUMULUS, 0.12f, 0.25f, ALL),
					new DynLayer(ShapeType.CIRRUS, 0.25f, -ALL, -0.2f)};
			case SUNNY -> new DynLayer[] {
					new DynLayer(ShapeType.CUMULUS, 0.35f, -0.35f, ALL),
					new DynLayer(ShapeType.STRATUS, 0.6f, -ALL, -0.55f),
					new DynLayer(ShapeType.CIRRUS, 0.4f, -ALL, 0.2f)};
			case FAIR_CLOUDY -> new DynLayer[] {
					new DynLayer(ShapeType.CUMULUS, 0.55f, -ALL, 0.45f),
					new DynLayer(ShapeType.STRATUS, 0.7f, 0.3f, ALL),
					new DynLayer(ShapeType.CIRRUS, 0.5f, -ALL, ALL)};
			case RAIN -> new DynLayer[] {
					new DynLayer(ShapeType.STRATUS, 0.9f, -ALL, ALL),
					new DynLayer(ShapeType.CUMULUS, 0.5f, -ALL, -0.3f)};
			case STORM -> new DynLayer[] {
					new DynLayer(ShapeType.CUMULONIMBUS, 0.75f, -ALL, ALL),
					new DynLayer(ShapeType.STRATUS, 0.95f, -ALL, ALL)};
			case ORCAN -> new DynLayer[] {
					new DynLayer(ShapeType.CUMULONIMBUS, 0.95f, -ALL, ALL),
					new DynLayer(ShapeType.STRATUS, 1.0f, -ALL, ALL)};
		};
	}

	/** Region noise frequency (per block); realistic mode uses larger regions. */
	public static float regionScale (boolean realistic) {
		// At 1/4000, one cell of the base octave spans 4000 blocks. Realistic mode triples that.
		return realistic ? 1f / 12000f : 1f / 4000f;
	}

	/** Region value in -1..1 at world-local x/z: two octaves of value noise. */
	public static float region (float x, float z, float scale) {
		// The weights 0.65 and 0.35 sum to 1, so with each term in -1..1 the result stays in
		// -1..1. The +17 offset keeps the second octave's lattice from lining up with the first.
		return 0.65f * (noise(x * scale, z * scale, 0) * 2f - 1f)
				+ 0.35f * (noise(x * scale * 2.03f + 17f, z * scale * 2.03f + 17f, 0) * 2f - 1f);
	}

	/** Smooth value noise in 0..1 over the unit lattice; the seed shifts the lattice in x. */
	public static float noise (float x, float z, int seed) {
		float fx = (float) Math.floor(x);
		float fz = (float) Math.floor(z);
		// Each seed step shifts the lattice by 7919 cells in x, giving unrelated values. Integer
		// overflow simply wraps.
		int ix = (int) fx + seed * 7919;
		int iz = (int) fz;
		float tx = x - fx;
		float tz = z - fz;
		// Smoothstep flattens the blend weight at cell edges, which hides the lattice seams.
		tx = tx * tx * (3f - 2f * tx);
		tz = tz * tz * (3f - 2f * tz);
		float a = rand(ix, iz);
		float ab = a + (rand(ix + 1, iz) - a) * tx;
		float c = rand(ix, iz + 1);
		float cd = c + (rand(ix + 1, iz + 1) - c) * tx;
		return ab + (cd - ab) * tz;
	}

	/** 0..1 from a lattice point. */
	private static float rand (int x, int y) {
		// The top 24 bits divided by 2^24 give a value in 0..1, where 1 itself is never reached.
		return (hash(x, y) >>> 8) * (1f / 16777216f);
	}

	/** 32-bit integer hash; the shaders compute the same on uint. */
	private static int hash (int x, int y) {
		// Java int multiplication wraps in two's complement, which gives the same 32 bits as
		// unsigned multiplication.
		int h = x * 374761393 + y * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		return h ^ (h >>> 16);
	}
}
