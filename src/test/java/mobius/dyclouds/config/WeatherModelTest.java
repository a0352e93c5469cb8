/*
 * Exercises the weather stage logic, the config file round trip, lightning, wind and the region
 * noise without rendering. Before each test the config directory is pointed at a fresh temporary
 * folder and the config is reloaded, so defaults are rewritten and mode changes do not leak
 * between tests. at() is the driver: it sets time, rain and thunder on one shared level, runs
 * WeatherController.update and returns the resulting stage. The lightning and wind tests switch
 * modes through at() and then tick LightningController and WindController directly.
 */
package mobius.dyclouds.config;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeatherModelTest {
    @TempDir Path dir;
    final ClientLevel level = new ClientLevel(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY));

    @BeforeEach
    void setUp() {
        // Must come before load(), which writes defaults into this folder when no file exists.
        Platform.install(() -> dir);
        DynamicCloudsConfig.load();
    }

    private WeatherState at(long time, float rain, float thunder) {
        level.setGameTime(time);
        level.setRainLevel(rain);
        level.setThunderLevel(thunder);
        WeatherController.update(level, 0f);
        return WeatherController.current();
    }

    @Test
    void autoFollowsRainAndThunderAndManualModesForce() {
        assertEquals(WeatherState.RAIN, at(10, 1f, 0f));
        assertEquals(WeatherState.STORM, at(20, 1f, 1f));
        DynamicCloudsConfig.get().weatherMode = WeatherMode.ORCAN;
        assertEquals(WeatherState.ORCAN, at(30, 0f, 0f));
        DynamicCloudsConfig.get().weatherMode = WeatherMode.AUTO;
        // After leaving ORCAN with no rain or thunder, the automatic stage must not stay on RAIN.
        assertNotEquals(WeatherState.RAIN, at(40, 0f, 0f));
    }

    @Test
    void stormsEscalateToOrcanOnlyAfterTheStormClockAndOnlyWhenRolled() {
        int escalated = 0;
        for (long start = 100_000; start < 100_000 + 200 * 5000L; start += 5000) {
            // A clear tick before each start puts the level out of storm, so each loop begins a
            // new storm on its own clock.
            at(start - 1, 0f, 0f);
            assertEquals(WeatherState.STORM, at(start, 1f, 1f));
            assertEquals(WeatherState.STORM, at(start + 2400, 1f, 1f));
            // A storm holds through tick 2400 and may turn ORCAN at 2401; about 40% of 200 storms
            // is 80, inside the 50..110 window.
            if (at(start + 2401, 1f, 1f) == WeatherState.ORCAN) {
                escalated++;
            }
        }
        assertTrue(escalated > 50 && escalated < 110, "about 40% of storms escalate: " + escalated);
    }

    @Test
    void configRoundTripClampsBadValuesAndWritesDefaults() throws Exception {
        assertTrue(Files.exists(dir.resolve("dynamicclouds.json")), "defaults written when absent");
        // Every value here is out of range or partial: cloudRadius 10, zoom 40, CUMULUS footprint
        // 0, coverage 3 and voxelScale 3, while other keys and genera are left out.
        Files.writeString(dir.resolve("dynamicclouds.json"), "{\"cloudRadius\": 10, \"realLifeMapZoom\": 40,"
                + " \"weatherMode\": \"STORM\", \"fogInClouds\": false,"
                + " \"shapes\": {\"CUMULUS\": {\"base\": 150, \"footprint\": 0, \"coverage\": 3, \"voxelScale\": 3}}}");
        DynamicCloudsConfig cfg = DynamicCloudsConfig.load();
        // Clamped results as asserted: radius 10 becomes 64, zoom 40 becomes 12, voxelScale 3
        // becomes 2, footprint and coverage become 1.
        assertEquals(64, cfg.renderRadiusBlocks());
        assertEquals(12, cfg.realLifeMapZoom);
        assertEquals(WeatherMode.STORM, cfg.weatherMode);
        assertFalse(cfg.fogInClouds);
        assertTrue(cfg.weatherFog, "missing keys keep their defaults");
        assertEquals(2, cfg.voxelScaleFor(ShapeType.CUMULUS));
        assertEquals(1f, cfg.shapeFor(ShapeType.CUMULUS).footprint);
        assertEquals(1f, cfg.shapeFor(ShapeType.CUMULUS).coverage);
        assertEquals(8, cfg.voxelScaleFor(ShapeType.STRATUS), "a missing genus keeps its defaults");
        cfg.transitionSeconds = 3f;
        // Saving and reloading must keep the new transition time and the base of 150 that was
        // inside its range.
        cfg.save();
        assertEquals(3f, DynamicCloudsConfig.load().transitionSeconds);
        assertEquals(150f, DynamicCloudsConfig.get().shapeFor(ShapeType.CUMULUS).base);
    }

    @Test
    void lightningOnlyInStormsAndWindFollowsTheStage() {
        // In SUNNY no tick of 3000 may flash; the wind speed reached there is the calm baseline.
        DynamicCloudsConfig.get().weatherMode = WeatherMode.SUNNY;
        at(0, 0f, 0f);
        for (int i = 0; i < 3000; i++) {
            LightningController.tick();
            WindController.tick(level);
            assertEquals(0f, LightningController.flash());
        }
        float calm = WindController.speed();
        DynamicCloudsConfig.get().weatherMode = WeatherMode.ORCAN;
        at(0, 0f, 0f);
        float max = 0f;
        for (int i = 0; i < 3000; i++) {
            LightningController.tick();
            WindController.tick(level);
            max = Math.max(max, LightningController.flash());
        }
        assertTrue(max >= 0.6f, "a strike flashes");
        assertTrue(WindController.speed() > 5 * calm, calm + " -> " + WindController.speed());
        // Stops as soon as the flash is gone, within at most 12 ticks in RAIN.
        for (int i = 0; i < 12 && LightningController.flash() > 0f; i++) {
            DynamicCloudsConfig.get().weatherMode = WeatherMode.RAIN;
            at(0, 0f, 0f);
            LightningController.tick();
        }
        assertEquals(0f, LightningController.flash(), "a flash decays within a few ticks");
    }

    @Test
    void regionNoiseReachesEveryBandOfTheDynamicLayers() {
        float lo = 1f, hi = -1f;
        for (int x = 0; x < 200; x++) {
            for (int z = 0; z < 200; z++) {
                // 200 × 200 samples 200 blocks apart, a 40000-block square, with the scale for
                // false.
                float v = DynamicSkies.region(x * 200f, z * 200f, DynamicSkies.regionScale(false));
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        assertTrue(lo >= -1f && hi <= 1f);
        // Values must stay in -1..1 and still reach below -0.55 and above 0.45.
        assertTrue(lo < -0.55f && hi > 0.45f, lo + ".." + hi);
    }
}
