// Stand-in for the game's client main, doing the loader's part too: reads neoforge.mods.toml, weaves the
// mixins through a transforming class loader, constructs the @Mod(dist = CLIENT) class, runs frames and
// inputs, saves a screenshot.
package net.minecraft.client.main;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.mojang.blaze3d.platform.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.StandInMixinService;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private Main() {}

    /** Loader part: weave mixins, then run the game part in the transforming class loader. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        ClassLoader app = Main.class.getClassLoader();
        URL toml = app.getResource(MODS_TOML);
        String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
        String modRoot = toml.toString().substring(0, toml.toString().length() - MODS_TOML.length());
        String classFile = Main.class.getName().replace('.', '/') + ".class";
        String gameRoot = app.getResource(classFile).toString().replace(classFile, "");
        ClassLoader loader = new TransformingClassLoader(app, List.of(gameRoot, modRoot));
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService.transformer();
        MixinExtrasBootstrap.init();
        for (String config : values(text, "(?s)\\[\\[mixins]][^\\[]*?config\\s*=\\s*\"([^\"]+)\"")) {
            LOGGER.info("Mixin config {}", config);
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(loader);
        int code;
        try {
            code = (int) loader.loadClass(Main.class.getName()).getMethod("run", String[].class, String.class)
                    .invoke(null, args, modRoot);
        } catch (Throwable t) {
            LOGGER.error("Game crashed", t.getCause() != null ? t.getCause() : t);
            code = 1;
        }
        System.exit(code);
    }

    private static List<String> values(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    /** Game part, inside the transforming class loader. */
    public static int run(String[] args, String modRoot) throws Exception {
        Map<String, String> opt = new java.util.HashMap<>();
        List<String[]> inputs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(2);
            String value = name.equals("iris") ? "true" : args[++i];
            if (List.of("click", "drag", "scroll", "key").contains(name)) {
                inputs.add(new String[] {name, value});
            } else {
                opt.put(name, value);
            }
        }
        boolean iris = opt.containsKey("iris");
        FMLPaths.loadAbsolutePaths(Path.of(opt.getOrDefault("gameDir", ".")));
        IrisApi.setShaderPackInUse(iris);

        Window window = new Window(Integer.parseInt(opt.getOrDefault("width", "854")),
                Integer.parseInt(opt.getOrDefault("height", "480")));
        LOGGER.info("OpenGL {} on {}", GL43.glGetString(GL43.GL_VERSION), GL43.glGetString(GL43.GL_RENDERER));
        Minecraft mc = new Minecraft(window);
        mc.options.renderDistance().set(Integer.parseInt(opt.getOrDefault("renderDistance", "12")));
        BufferedImage heightmap;
        if (opt.containsKey("heightmap")) {
            heightmap = ImageIO.read(new File(opt.get("heightmap")));
        } else {
            heightmap = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
            int[] flat = new int[256 * 256];
            Arrays.fill(flat, 64);
            heightmap.getRaster().setSamples(0, 0, 256, 256, 0, flat);
        }
        ClientLevel level = new ClientLevel(heightmap);
        level.setDayTime(Long.parseLong(opt.getOrDefault("dayTime", "6000")));
        level.setGameTime(Long.parseLong(opt.getOrDefault("gameTime", "0")));
        level.setRainLevel(Float.parseFloat(opt.getOrDefault("rain", "0")));
        level.setThunderLevel(Float.parseFloat(opt.getOrDefault("thunder", "0")));
        double[] pos = numbers(opt.getOrDefault("camera", "0,110,-160"));
        double[] look = numbers(opt.getOrDefault("look", "0,-5"));
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(pos[0], pos[1], pos[2]));
        mc.gameRenderer.getMainCamera().setRotation((float) look[0], (float) look[1]);
        mc.setLevel(level);

        ModContainer container = constructMod(modRoot);
        int frames = Integer.parseInt(opt.getOrDefault("frames", "1"));
        // A fixed number of frames runs here, each one tick and one render; the game loops until
        // it stops and ticks twenty times a second whatever the frame rate.
        for (int i = 0; i < frames; i++) {
            frame(mc);
        }
        if ("config".equals(opt.get("screen"))) {
            mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(container, null));
            System.out.println("Screen: " + title(mc));
        }
        double[] mouse = {-1, -1};
        // Inputs are replayed from the arguments straight into the open screen; the game receives
        // them through GLFW callbacks instead.
        for (String[] input : inputs) {
            double[] v = numbers(input[1].equals("escape") ? "256" : input[1]);
            Screen screen = mc.screen;
            if (screen != null) {
                switch (input[0]) {
                    case "click" -> {
                        screen.mouseClicked(new MouseButtonEvent(v[0], v[1], 0), false);
                        release(mc, v[0], v[1]);
                    }
                    case "drag" -> {
                        screen.mouseClicked(new MouseButtonEvent(v[0], v[1], 0), false);
                        for (int s = 1; s <= 4; s++) {
                            screen.mouseDragged(new MouseButtonEvent(v[0] + (v[2] - v[0]) * s / 4, v[1] + (v[3] - v[1]) * s / 4, 0),
                                    (v[2] - v[0]) / 4, (v[3] - v[1]) / 4);
                        }
                        release(mc, v[2], v[3]);
                    }
                    case "scroll" -> screen.mouseScrolled(v[0], v[1], 0, v[2]);
                    default -> screen.keyPressed(new KeyEvent((int) v[0], 0, 0));
                }
            }
            if (!input[0].equals("key")) {
                mouse = new double[] {v[v.length > 3 ? 2 : 0], v[v.length > 3 ? 3 : 1]};
            }
            frame(mc);
            System.out.println("Screen: " + title(mc));
        }
        if (opt.containsKey("screenshot")) {
            mc.runAllTasks();
            BufferedImage image = readMainTarget(mc);
            if (mc.screen != null) {
                mc.screen.render(new GuiGraphics(image), (int) mouse[0], (int) mouse[1], 0f);
            }
            File file = new File(opt.get("screenshot"));
            ImageIO.write(image, "png", file);
            LOGGER.info("Saved screenshot {}", file);
        }
        window.close();
        return 0;
    }

    /** Runs queued tasks, one client tick (the level's clock stands while paused), one level render, then the
     * open screen, paced like a real frame so background loads can land. */
    private static void frame(Minecraft mc) throws InterruptedException {
        mc.runAllTasks();
        if (!mc.isPaused()) {
            mc.level.tickTime();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.gameRenderer.renderLevel(DeltaTracker.ONE);
        if (mc.screen != null) {
            mc.screen.render(new GuiGraphics(new BufferedImage(mc.getMainRenderTarget().width,
                    mc.getMainRenderTarget().height, BufferedImage.TYPE_INT_RGB)), -1, -1, 0f);
            Thread.sleep(100);
        }
    }

    private static void release(Minecraft mc, double x, double y) {
        if (mc.screen != null) {
            mc.screen.mouseReleased(new MouseButtonEvent(x, y, 0));
        }
    }

    private static String title(Minecraft mc) {
        return mc.screen == null ? "none" : mc.screen.getTitle().getString();
    }

    private static double[] numbers(String csv) {
        return Arrays.stream(csv.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    /** Finds the @Mod class for the client among the mod's classes and constructs it, as the loader does. */
    private static ModContainer constructMod(String modRoot) throws Exception {
        URI uri = URI.create(modRoot);
        Path root = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri);
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            byte[] bytes = Files.readAllBytes(file);
            if (indexOf(bytes, marker) < 0) {
                continue;
            }
            String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            Class<?> cls = Class.forName(name, false, Main.class.getClassLoader());
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                continue;
            }
            ModContainer container = new ModContainer(mod.value());
            IEventBus modBus = BusBuilder.builder().build();
            Constructor<?> ctor = cls.getConstructors()[0];
            Object[] params = Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : Dist.CLIENT)
                    .toArray();
            ctor.newInstance(params);
            LOGGER.info("Constructed mod {} ({})", container.getModId(), name);
            return container;
        }
        throw new IllegalStateException("No @Mod class for the client under " + modRoot);
    }

    private static int indexOf(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The main target's colour, top row first, opaque. */
    private static BufferedImage readMainTarget(Minecraft mc) {
        int w = mc.getMainRenderTarget().width, h = mc.getMainRenderTarget().height;
        int[] pixels = new int[w * h];
        GL43.glBindTexture(GL43.GL_TEXTURE_2D, ((com.mojang.blaze3d.opengl.GlTexture) mc.getMainRenderTarget().getColorTexture()).glId());
        GL43.glGetTexImage(GL43.GL_TEXTURE_2D, 0, GL43.GL_BGRA, GL43.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        GL43.glBindTexture(GL43.GL_TEXTURE_2D, 0);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            image.setRGB(0, h - 1 - y, w, 1, pixels, y * w, w);
        }
        return image;
    }
}
