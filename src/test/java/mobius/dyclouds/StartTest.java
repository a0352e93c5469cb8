package mobius.dyclouds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the loader joins it: constructed, both mixins woven, the vanilla clouds pass replaced. */
class StartTest {
    private static final String VANILLA_CLOUDS = "Vanilla clouds pass added";

    private static StartRunner.Result start(Path gameDir, String config, String... more) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/dynamicclouds.json"), config);
        String[] args = {"--width", "160", "--height", "90", "--frames", "2", "--heightmap", "stubs/example-heightmap.png"};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        StartRunner.Result result = StartRunner.run(gameDir, all);
        assertEquals(0, result.exitCode(), result.output());
        return result;
    }

    @Test
    void modReplacesVanillaCloudsAndSavesScreenshot(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("shot.png");
        String out = start(dir, "{\"cloudRadius\": 300}", "--rain", "1", "--screenshot", shot.toString()).output();
        assertTrue(out.contains("Constructed mod dynamicclouds"), out);
        assertTrue(out.contains("Mixin applied: mobius.dyclouds.mixin.CloudSettingOverrideMixin -> net.minecraft.client.Options"), out);
        assertTrue(out.contains("Mixin applied: mobius.dyclouds.mixin.WorldRendererCloudMixin -> net.minecraft.client.renderer.LevelRenderer"), out);
        assertFalse(out.contains(VANILLA_CLOUDS), out);
        BufferedImage image = ImageIO.read(shot.toFile());
        assertEquals(160, image.getWidth());
        assertEquals(90, image.getHeight());
    }

    @Test
    void disabledModKeepsVanillaClouds(@TempDir Path dir) throws Exception {
        String out = start(dir, "{\"cloudRadius\": 300, \"enabled\": false}").output();
        assertTrue(out.contains(VANILLA_CLOUDS), out);
    }

    @Test
    void cloudSettingOverrideKeepsCloudsBelowFourChunksOnlyWithShaderSupport(@TempDir Path dir) throws Exception {
        String on = start(dir.resolve("on"), "{\"cloudRadius\": 300}", "--renderDistance", "2").output();
        assertTrue(on.contains("faces drawn"), on);
        assertFalse(on.contains("Frame pass added: dynamic_clouds"), on);
        String off = start(dir.resolve("off"), "{\"cloudRadius\": 300, \"shaderSupport\": false}",
                "--renderDistance", "2").output();
        assertFalse(off.contains("faces drawn") || off.contains(VANILLA_CLOUDS), off);
    }

    @Test
    void irisAddsTheCloudPassToTheFrameGraph(@TempDir Path dir) throws Exception {
        String out = start(dir, "{\"cloudRadius\": 300}", "--iris").output();
        assertTrue(out.contains("Frame pass added: dynamic_clouds") && out.contains("faces drawn"), out);
    }
}
