package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import mobius.dyclouds.client.render.SatelliteTexture;
import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import standin.services.ServicesStandIn;

class RealWeatherTest {
    @TempDir
    static Path dir;
    static HttpServer server;
    static DynamicCloudsConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        Platform.install(() -> dir);
        server = ServicesStandIn.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        cfg = DynamicCloudsConfig.load();
        cfg.realLifeApiUrl = base + "/v1/forecast";
        cfg.realLifeTileUrl = base + "/tiles/{z}/{x}/{y}.png";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static RealWeather.Sample sample(int code, float cloud, float wind) {
        // Only the weather code, cloud cover and wind speed vary; the other fields stay 0 except
        // the last, 10.
        return new RealWeather.Sample(0, 0, code, cloud, 0, wind, 0, 10);
    }

    @Test
    void snapshotHoldsCentreAndGridSouthFirst() throws Exception {
        // Fetches the raw answer directly so the parsed snapshot can be checked against it field
        // by field; cloud cover arrives as a percentage, hence / 100.
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cfg.realLifeApiUrl
                + "?latitude=47.37&longitude=8.54&current=x&wind_speed_unit=ms")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        JsonObject raw = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("current");
        RealWeather.forceRefresh(47.37, 8.54, 50);
        await(() -> !RealWeather.isFetching());
        RealWeather.Snapshot s = RealWeather.latest();
        assertNull(RealWeather.lastError());
        RealWeather.Sample c = s.center();
        assertEquals(raw.get("cloud_cover").getAsFloat() / 100f, c.cloudTotal(), 1e-6);
        assertEquals(raw.get("weather_code").getAsInt(), c.weatherCode());
        assertEquals(raw.get("wind_speed_10m").getAsFloat(), c.windSpeed(), 1e-6);
        assertEquals(raw.get("wind_direction_10m").getAsFloat(), c.windDir(), 1e-6);
        assertEquals(raw.get("temperature_2m").getAsFloat(), c.tempC(), 1e-6);
        // 25 cells form a 5 × 5 grid with the centre at index 12; cells[20] lies north of cells[0]
        // and cells[4] east of it, so rows run south to north and each row runs west to east.
        assertEquals(25, s.cells().length);
        assertEquals(47.37, s.cells()[12].lat(), 1e-9);
        assertTrue(s.cells()[0].lat() < s.cells()[20].lat() && s.cells()[0].lon() < s.cells()[4].lon());
        // Same place and fresh data: no new fetch; a new place fetches.
        RealWeather.requestRefresh(47.37, 8.54, 50, 600_000);
        assertFalse(RealWeather.isFetching());
        RealWeather.requestRefresh(47.5, 8.54, 50, 600_000);
        assertTrue(RealWeather.isFetching());
        await(() -> !RealWeather.isFetching());
    }

    @Test
    void wmoCodesMapToStages() {
        // Each row is weather code, cloud cover, wind speed and expected stage; high wind lifts 99
        // and 81 to ORCAN, while 63 at 21 stays RAIN.
        Object[][] rules = {
                {95, 0.9f, 5f, WeatherState.STORM}, {99, 0.9f, 22f, WeatherState.ORCAN},
                {63, 0.9f, 21f, WeatherState.RAIN}, {73, 0.9f, 8f, WeatherState.RAIN},
                {81, 0.9f, 25f, WeatherState.ORCAN}, {3, 0.3f, 2f, WeatherState.FAIR_CLOUDY},
                {45, 1f, 1f, WeatherState.FAIR_CLOUDY}, {0, 0.05f, 3f, WeatherState.EXTREMELY_SUNNY},
                {1, 0.25f, 3f, WeatherState.SUNNY}, {2, 0.6f, 3f, WeatherState.FAIR_CLOUDY}};
        for (Object[] r : rules) {
            assertEquals(r[3], WmoWeather.toStage(sample((int) r[0], (float) r[1], (float) r[2])), "code " + r[0]);
        }
        assertEquals("Thunderstorm, gale", WmoWeather.describe(sample(95, 0.9f, 18f)));
    }

    @Test
    void liveSnapshotDrivesStageAndWindAndInternalWeatherTakesOverWhenTheServiceFails() throws Exception {
        ClientLevel level = new ClientLevel(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY));
        cfg.realLifeWeather = cfg.realisticMode = true;
        cfg.realLifeLat = -33.9;
        cfg.realLifeLon = 151.2;
        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
        await(() -> !RealWeather.isFetching() && RealWeather.latest() != null);
        RealWeather.Sample live = RealWeather.latest().center();
        WeatherState stage = WmoWeather.toStage(live);
        // Picks a manual mode that differs from the live stage, so the next assertion only holds
        // if the live snapshot overrides the mode.
        cfg.weatherMode = stage == WeatherState.ORCAN ? WeatherMode.SUNNY : WeatherMode.ORCAN;
        WeatherController.update(level, 0f);
        assertEquals(stage, WeatherController.current());
        // 600 ticks let the wind settle on the live values.
        for (int i = 0; i < 600; i++) WindController.tick(level);
        // The reported direction is where the wind comes from: it blows the other way (north = -Z).
        double toward = Math.toRadians(live.windDir() + 180.0);
        double rad = Math.toRadians(WindController.angle());
        // Wind from the north (dir 0) blows toward 180°, giving cos(angle) 0 and sin(angle) 1, an
        // angle of 90°, toward +Z.
        assertEquals(Math.sin(toward), Math.cos(rad), 0.01);
        assertEquals(-Math.cos(toward), Math.sin(rad), 0.01);
        assertEquals(live.windSpeed(), WindController.speed(), 0.01);
        String url = cfg.realLifeApiUrl;
        // Port 1 gives no answer, so the refresh fails and records an error.
        cfg.realLifeApiUrl = "http://127.0.0.1:1/v1/forecast";
        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
        await(() -> !RealWeather.isFetching());
        cfg.realLifeApiUrl = url;
        assertNotNull(RealWeather.lastError());
        WeatherController.update(level, 0f);
        // With the service failing, the stage falls back to the manual mode's state.
        assertEquals(cfg.weatherMode.state, WeatherController.current());
        // Restores the shared config so the other tests see the defaults again.
        cfg.realLifeWeather = cfg.realisticMode = false;
        cfg.weatherMode = WeatherMode.AUTO;
    }

    @Test
    void errorAnswerDropsSnapshotAndKeepsReason() throws Exception {
        RealWeather.forceRefresh(47.37, 8.54, 50);
        await(() -> !RealWeather.isFetching() && RealWeather.latest() != null);
        RealWeather.forceRefresh(95, 8.54, 50);
        await(() -> !RealWeather.isFetching());
        assertNull(RealWeather.latest());
        assertTrue(RealWeather.lastError().startsWith("HTTP 400: Latitude must be in range"), RealWeather.lastError());
    }

    @Test
    void satelliteGridBecomesNorthFirstFieldAndTexture() throws Exception {
        SatelliteClouds.clear();
        SatelliteClouds.requestRefresh(47.37, 8.54, 12.8, 100, -200, 0);
        await(() -> SatelliteClouds.latest() != null);
        SatelliteClouds.Field f = SatelliteClouds.latest();
        assertEquals(100, f.centerWorldX());
        // 81 values form a 9 × 9 field centred on world x 100.
        assertEquals(81, f.coverage().length);
        double[][] g = RealWeather.grid(47.37, 8.54, 12.8, 9);
        // Field row 0 column 0 is the north-west point: grid row 8 (north), column 0.
        RealWeather.Sample nw = RealWeather.fetch(new double[] {g[0][72]}, new double[] {g[1][72]}).get()[0];
        // Coverage is the larger of cloud cover and half the precipitation, capped at 1: cloud 0.3
        // with 1.2 mm gives 0.6.
        assertEquals(Math.min(1f, Math.max(nw.cloudTotal(), nw.precipMm() * 0.5f)), f.coverage()[0], 1e-6);

        try (Window w = new Window(16, 16)) {
            SatelliteTexture.update();
            assertTrue(SatelliteTexture.ready());
            // The texture's origin lies 1.6 render radii west of the field centre.
            assertEquals(100 - cfg.renderRadiusBlocks() * 1.6, SatelliteTexture.originX(), 1e-6);
            float[] px = new float[81];
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, SatelliteTexture.texId());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_FLOAT, px);
            assertArrayEquals(f.coverage(), px);
            int v = SatelliteTexture.version();
            SatelliteTexture.update();
            // An update with no new field must leave the version unchanged.
            assertEquals(v, SatelliteTexture.version());
            SatelliteClouds.clear();
            SatelliteTexture.update();
            assertFalse(SatelliteTexture.ready());
        }
    }

    @Test
    void mapTilesMathsAndCache() throws Exception {
        for (int z : new int[] {2, 12}) {
            assertEquals(8.54, MapTiles.pxToLon(MapTiles.lonToPx(8.54, z), z), 1e-9);
            assertEquals(-47.37, MapTiles.pxToLat(MapTiles.latToPx(-47.37, z), z), 1e-9);
        }
        // At zoom 2 the world is 4 tiles of 256 px, so the equator sits at 512.
        assertEquals(512, MapTiles.latToPx(0, 2), 1e-9);
        // Tile rows outside 0..3 at zoom 2 give null.
        assertNull(MapTiles.tile(2, 0, -1));
        assertNull(MapTiles.tile(2, 0, 4));
        try (Window w = new Window(16, 16)) {
            Minecraft mc = new Minecraft(w);
            // The first request starts a load and returns null; runAllTasks runs queued
            // main-thread work until the tile is ready.
            assertNull(MapTiles.tile(3, 5, 2));
            await(() -> {
                mc.runAllTasks();
                return MapTiles.tile(3, 5, 2) != null;
            });
            Identifier id = MapTiles.tile(3, 5, 2);
            // Columns wrap: at zoom 3 there are 8 tiles, so x -3 is tile 5.
            assertEquals(id, MapTiles.tile(3, -3, 2));
            assertEquals(256, ((DynamicTexture) mc.getTextureManager().getTexture(id)).getPixels().getWidth());
        }
    }
}
