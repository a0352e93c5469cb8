package mobius.dyclouds.realweather;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Web Mercator maths in world pixels (256 px tiles) and a cache of slippy-map tiles downloaded in
 * the background and registered as textures on the render thread.
 */
public final class MapTiles {
    private static final int MAX_TILES = 256;
    /** A failed (or very slow) download is tried again only after this long. */
    private static final long RETRY_MS = 30_000L;

    /** Render-thread only: loaded tiles, least recently drawn first. */
    private static final Map<String, Identifier> loaded = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Identifier> e) {
            if (size() <= MAX_TILES) return false;
            Minecraft.getInstance().getTextureManager().release(e.getValue());
            started.remove(e.getKey());
            return true;
        }
    };
    /** Render-thread only: when each download not yet loaded began. */
    private static final Map<String, Long> started = new HashMap<>();

    private MapTiles() {}

    private static double worldPx(int zoom) {
        return 256.0 * (1 << zoom);
    }

    public static double lonToPx(double lon, int zoom) {
        return (lon + 180.0) / 360.0 * worldPx(zoom);
    }

    public static double latToPx(double lat, int zoom) {
        double r = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * worldPx(zoom);
    }

    public static double pxToLon(double px, int zoom) {
        return px / worldPx(zoom) * 360.0 - 180.0;
    }

    public static double pxToLat(double py, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * py / worldPx(zoom)))));
    }

    /** The tile's texture, or null while it downloads (or failed); x wraps, y outside the map is null. */
    public static Identifier tile(int zoom, int tx, int ty) {
        int n = 1 << zoom;
        if (ty < 0 || ty >= n) return null;
        int x = Math.floorMod(tx, n);
        String key = zoom + "/" + x + "/" + ty;
        Identifier id = loaded.get(key);
        if (id != null) return id;
        long now = System.currentTimeMillis();
        Long t = started.get(key);
        if (t != null && now - t < RETRY_MS) return null;
        started.put(key, now);
        download(zoom, x, ty, key);
        return null;
    }

    private static void download(int zoom, int x, int y, String key) {
        try {
            String url = DynamicCloudsConfig.get().realLifeTileUrl.replace("{z}", Integer.toString(zoom))
                    .replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y));
            RealWeather.HTTP.sendAsync(RealWeather.request(url), HttpResponse.BodyHandlers.ofByteArray()).thenAccept(r -> {
                if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode());
                NativeImage img;
                try {
                    img = NativeImage.read(new ByteArrayInputStream(r.body()));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> {
                    Identifier id = Identifier.fromNamespaceAndPath("dynamic-clouds", "map_tile/" + key);
                    mc.getTextureManager().register(id, new DynamicTexture(() -> "map tile " + key, img));
                    loaded.put(key, id);
                });
            }).exceptionally(t -> {
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] map tile {} failed: {}", key, RealWeather.message(t));
                return null;
            });
        } catch (RuntimeException e) { // a malformed address setting
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] map tile {} failed: {}", key, e.getMessage());
        }
    }
}
