/*
 * Drives the config screen and the region map through StartRunner with scripted clicks, drags,
 * scrolls and keys on a 427 × 240 window, then checks the saved JSON and the screenshot. Each run
 * gets a config whose weather and tile URLs point at a closed local port, so the screens work with
 * no network answers. The expected coordinates come from the MapTiles pixel maths, so they follow
 * any change to that projection.
 */
package mobius.dyclouds.gui;

import static mobius.dyclouds.realweather.MapTiles.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import mobius.dyclouds.StartRunner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config screen and the region map, driven through the start at 427x240 (GUI scale 1). */
class ConfigScreensTest {
    @TempDir
    Path dir;

    @Test
    void togglesCyclesAndPicksARegionOnTheMap() throws Exception {
        // Sets the map's starting view at latitude 47, longitude 8, zoom 11, the figures the
        // expected values below are derived from.
        writeOfflineConfig("\"realLifeMapCenterLat\":47.0,\"realLifeMapCenterLon\":8.0,\"realLifeMapZoom\":11");

        // Config grid: columns at x 20..208 and 218..406, rows of 22 px from y=30; Done at y=212.
        // Map area: x 20..407, y 34..196, centre (213.5, 115).
        StartRunner.Result r = StartRunner.run(dir, "--width", "427", "--height", "240", "--screen", "config",
                "--click", "100,40",        // Enabled -> OFF
                "--click", "300,172", "--click", "300,172", // Weather Mode AUTO -> EXTREMELY_SUNNY -> SUNNY
                "--click", "300,194",       // Real Life Weather Map...
                "--click", "100,60",        // places the region centre
                "--drag", "150,100,250,140", // pans, places nothing
                "--scroll", "213,115,1", "--scroll", "213,115,1", // 11 -> 12, then clamped
                "--click", "60,220",        // Real Life: ON
                "--key", "escape",          // map saves, back to the config screen
                "--click", "300,150",       // Cloud Shadows -> OFF
                "--click", "213,222");      // Done
        assertEquals(0, r.exitCode(), r.output());
        String cfgTitle = "Screen: Dynamic Clouds Settings", map = "Screen: Real Life Weather - pick a region";
        // Twelve inputs and a closing line: the first four land on the config screen, the next six
        // on the map, the last two on the config screen again.
        assertEquals(List.of(cfgTitle, cfgTitle, cfgTitle, cfgTitle, map, map, map, map, map, map, cfgTitle, cfgTitle,
                "Screen: none"), r.output().lines().filter(l -> l.startsWith("Screen: ")).toList());

        JsonObject j = JsonParser.parseString(Files.readString(dir.resolve("config/dynamicclouds.json")))
                .getAsJsonObject();
        assertFalse(j.get("enabled").getAsBoolean());
        assertEquals("SUNNY", j.get("weatherMode").getAsString());
        assertFalse(j.get("cloudShadows").getAsBoolean()); // saved only by Done
        assertTrue(j.get("weatherFog").getAsBoolean());
        assertTrue(j.get("realLifeWeather").getAsBoolean());
        assertEquals(12, j.get("realLifeMapZoom").getAsInt());
        // The click at zoom 11 around the stored view; the drag moved the view, not the region.
        assertEquals(pxToLon(lonToPx(8.0, 11) + (100 - 213.5), 11), j.get("realLifeLon").getAsDouble(), 1e-9);
        assertEquals(pxToLat(latToPx(47.0, 11) + (60 - 115.0), 11), j.get("realLifeLat").getAsDouble(), 1e-9);
        // Zooming at 0.5 px off the centre shifts the view by well under 1e-3 degrees.
        assertEquals(pxToLon(lonToPx(8.0, 11) - 100, 11), j.get("realLifeMapCenterLon").getAsDouble(), 1e-3);
        assertEquals(pxToLat(latToPx(47.0, 11) - 40, 11), j.get("realLifeMapCenterLat").getAsDouble(), 1e-3);
    }

    @Test
    void mapHintStaysClearOfTheRealLifeButton() throws Exception {
        writeOfflineConfig("\"realLifeWeather\":false");
        Path shot = dir.resolve("map.png");
        assertEquals(0, StartRunner.run(dir, "--width", "427", "--height", "240", "--screen", "config",
                "--click", "300,194", "--screenshot", shot.toString()).exitCode());
        BufferedImage image = ImageIO.read(shot.toFile());
        int onButton = 0, underTitle = 0; // pixels in the hint's colour
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 427; x++) {
                // 0x8090A0 is the colour counted as hint text; the first box is the Real Life
                // button area clicked at (60, 220), the second the strip above the map at y 34.
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x8090A0) {
                    onButton += x >= 20 && x < 130 && y >= 210 && y < 230 ? 1 : 0;
                    underTitle += y < 34 ? 1 : 0;
                }
            }
        }
        assertEquals(0, onButton);
        assertTrue(underTitle > 0);
    }

    /** A config whose services point at a closed local port, so nothing answers. */
    private void writeOfflineConfig(String more) throws Exception {
        int port;
        // Port 0 makes the system pick a free port, which is closed before use so requests to it
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort(); // closed again: nothing answers there
        }
        String none = "http://127.0.0.1:" + port;
        Files.createDirectories(dir.resolve("config"));
        // The extra fragment is appended after cloudRadius and must be JSON members with no
        // leading comma.
        Files.writeString(dir.resolve("config/dynamicclouds.json"), "{\"realLifeApiUrl\":\"" + none
                + "/v1/forecast\",\"realLifeTileUrl\":\"" + none + "/{z}/{x}/{y}.png\",\"cloudRadius\":256," + more + "}");
    }
}
