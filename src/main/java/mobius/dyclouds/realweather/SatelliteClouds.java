package mobius.dyclouds.realweather;

import mobius.dyclouds.DynamicClouds;

/**
 * Cloud-cover field over the render region in realistic mode: a grid of points from the forecast
 * service over the region square, fetched in the background.
 */
public final class SatelliteClouds {
    /**
     * Coverage 0..1 on a size x size grid at cell centres, row-major, row 0 the north edge (-Z),
     * column 0 the west edge (-X); centred on the world position the request was made for.
     */
    public record Field(double centerWorldX, double centerWorldZ, long fetchedAtMs, int size, float[] coverage) {}

    static final int SIZE = 9;

    private static volatile Field latest;
    private static volatile boolean fetching;
    /** Bumped by clear(), so an answer for a dropped place is ignored. */
    private static volatile int generation;
    private static long requestedAtMs;

    private SatelliteClouds() {}

    /** Starts a background fetch unless one is running or the last began less than minIntervalMs ago. */
    public static void requestRefresh(double lat, double lon, double regionKm,
                                      double camWorldX, double camWorldZ, long minIntervalMs) {
        long now = System.currentTimeMillis();
        if (fetching || now - requestedAtMs < minIntervalMs) return;
        requestedAtMs = now;
        fetching = true;
        int gen = generation;
        double[][] p = RealWeather.grid(lat, lon, regionKm, SIZE);
        RealWeather.fetch(p[0], p[1]).whenComplete((s, t) -> {
            if (t != null) {
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] satellite cloud fetch failed: {}", RealWeather.message(t));
            } else if (gen == generation) {
                float[] cov = new float[SIZE * SIZE];
                for (int r = 0; r < SIZE; r++) {
                    for (int i = 0; i < SIZE; i++) {
                        // The grid's row 0 is south; the field's row 0 is north.
                        RealWeather.Sample x = s[(SIZE - 1 - r) * SIZE + i];
                        // Precipitation means a thick deck even where cloud cover reads low.
                        cov[r * SIZE + i] = Math.min(1f, Math.max(x.cloudTotal(), x.precipMm() * 0.5f));
                    }
                }
                latest = new Field(camWorldX, camWorldZ, System.currentTimeMillis(), SIZE, cov);
                DynamicClouds.LOGGER.info("[Dynamic Clouds] satellite cloud field: {} points around {}, {}",
                        SIZE * SIZE, RealWeather.fmt(lat), RealWeather.fmt(lon));
            }
            fetching = false;
        });
    }

    public static Field latest() {
        return latest;
    }

    /** Drops the field (the place changed); the next request fetches at once. */
    public static void clear() {
        generation++;
        latest = null;
        requestedAtMs = 0L;
    }
}
