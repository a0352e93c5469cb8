/*
 * Renders short runs of the game through StartRunner, each in its own directory under the
 * temporary folder with its own config file, and tells the outcomes apart by pixel statistics of
 * the saved screenshot. frame() builds the run and returns the image; greyShare and brightness
 * measure a band of rows. Each test compares two settings of one option under the same camera, so
 * the assertions are relative rather than exact colours.
 */
package mobius.dyclouds.client.render.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import mobius.dyclouds.StartRunner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frames rendered through the start, told apart by their pixels. */
class RenderedFrameTest {
    @TempDir Path dir;

    /**
     * The config fragment is spliced after cloudRadius, so it must be JSON members with no leading
     * comma; extra view arguments are appended after the fixed size, frame count and heightmap
     * arguments.
     */
    private BufferedImage frame(String name, String config, String... view) throws Exception {
        Path game = dir.resolve(name);
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dynamicclouds.json"), "{\"cloudRadius\": 600, " + config + "}");
        Path shot = game.resolve("shot.png");
        String[] args = {"--width", "240", "--height", "135", "--frames", "20", "--renderDistance", "2",
                "--heightmap", "stubs/example-heightmap.png", "--screenshot", shot.toString()};
        String[] all = new String[args.length + view.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(view, 0, all, args.length, view.length);
        StartRunner.Result result = StartRunner.run(game, all);
        // The run's output is the failure message, so a crash shows its log.
        assertEquals(0, result.exitCode(), result.output());
        return ImageIO.read(shot.toFile());
    }

    /** Share of pixels in rows y0..y1 that are grey or white (cloud, fog) rather than blue sky. */
    private static double greyShare(BufferedImage img, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                int r = c >> 16 & 255, b = c & 255;
                // Counts a pixel when blue exceeds red by less than 50: sky (100, 150, 230) gives
                // 130 and is skipped, grey (180, 180, 190) gives 10 and counts.
                n += b - r < 50 ? 1 : 0;
            }
        }
        // Needs y1 > y0; equal rows divide zero by zero and give NaN.
        return n / (double) (img.getWidth() * (y1 - y0));
    }

    private static double brightness(BufferedImage img, int y0, int y1) {
        long sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                sum += (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
            }
        }
        // Mean of all three channels, so the result lies in 0..255.
        return sum / (3.0 * img.getWidth() * (y1 - y0));
    }

    @Test
    void cloudsAboveTheHorizonOnACloudyDayAndNoneWhenDisabled() throws Exception {
        String[] up = {"--camera", "0,120,-260", "--look", "0,-15"};
        // Rows 0..50 are the top of the 135-pixel frame while the camera looks upwards.
        double on = greyShare(frame("on", "\"weatherMode\": \"FAIR_CLOUDY\"", up), 0, 50);
        double off = greyShare(frame("off", "\"weatherMode\": \"FAIR_CLOUDY\", \"enabled\": false", up), 0, 50);
        assertTrue(on > 0.2 && off < 0.01, on + " / " + off);
    }

    @Test
    void stormSkyIsGreyUnderTheDeckFog() throws Exception {
        String[] level = {"--camera", "0,120,-260", "--look", "0,0"};
        // The level view array is spread element by element because the varargs are followed by
        // the rain and thunder arguments.
        double storm = greyShare(frame("storm", "\"cloudShadows\": false", level[0], level[1], level[2], level[3],
                "--rain", "1", "--thunder", "1"), 55, 67);
        // A random lightning flash whitens the whole sky; it seldom shows in both of two frames.
        double noFog = 1;
        for (String name : new String[] {"nofog", "nofog2"}) {
            noFog = Math.min(noFog, greyShare(frame(name, "\"cloudShadows\": false, \"weatherFog\": false",
                    level[0], level[1], level[2], level[3], "--rain", "1", "--thunder", "1"), 55, 67));
        }
        // The foggy frame must be almost all grey and at least 0.2 greyer than the clearer of the
        // two fog-free frames.
        assertTrue(storm > 0.9 && storm > noFog + 0.2, storm + " / " + noFog);
    }

    @Test
    void cloudShadowsDarkenTheGround() throws Exception {
        String cfg = "\"weatherMode\": \"FAIR_CLOUDY\", \"cloudShadowStrength\": 1.0, \"cloudShadows\": ";
        String[] down = {"--camera", "0,160,-120", "--look", "0,35"};
        // Rows 70..135 are the lower half, where the downward camera sees ground; shadows must
        // lower the mean by more than 5.
        double shadowed = brightness(frame("shadow", cfg + "true", down), 70, 135);
        double plain = brightness(frame("plain", cfg + "false", down), 70, 135);
        assertTrue(shadowed < plain - 5, shadowed + " / " + plain);
    }
}
