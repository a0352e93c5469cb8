// Stand-in for Minecraft's LevelRenderer: a frame graph with a main pass (sky clear, plain heightmap
// terrain, RenderLevelStageEvent) and the vanilla clouds pass (a flat white deck).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL43.*;

public class LevelRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("LevelRenderer");
    private static final String VSH = "#version 330 core\nlayout(location=0) in vec3 Position;\n"
            + "layout(location=1) in vec3 Color;\nuniform mat4 Mvp;\nout vec3 color;\n"
            + "void main() { gl_Position = Mvp * vec4(Position, 1.0); color = Color; }\n";
    private static final String FSH = "#version 330 core\nin vec3 color;\nuniform vec4 Tint;\nout vec4 fragColor;\n"
            + "void main() { fragColor = vec4(color * Tint.rgb, Tint.a); }\n";

    private final Minecraft minecraft;
    private ClientLevel level;
    private LevelTargetBundle targets = new LevelTargetBundle();
    /** Camera-relative view-projection of the frame being built. */
    private final Matrix4f viewProj = new Matrix4f();
    private int program, terrainVao, terrainIndices, cloudVao;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        if (terrainVao != 0) {
            glDeleteVertexArrays(terrainVao);
            terrainVao = 0;
        }
    }

    /**
     * renderBlockOutline, projectionOnlyMatrix, fogBuffer, fogColor and renderSky are ignored
     * here: no outline, fog or sky is drawn, and the sky is only the clear colour of the main
     * pass.
     */
    public void renderLevel(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                            Camera camera, Matrix4f positionMatrix, Matrix4f projectionMatrix,
                            Matrix4f projectionOnlyMatrix, GpuBufferSlice fogBuffer, Vector4f fogColor,
                            boolean renderSky) {
        RenderSystem.assertOnRenderThread();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.position();
        viewProj.set(projectionMatrix).mul(positionMatrix);
        float day = daylight();
        FrameGraphBuilder graph = new FrameGraphBuilder();
        targets.main = graph.importExternal("main", minecraft.getMainRenderTarget());
        FramePass main = graph.addPass("main");
        targets.main = main.readsAndWrites(targets.main);
        main.executes(() -> {
            int sky = 0xFF000000 | rgb(0.02f + 0.45f * day, 0.02f + 0.63f * day, 0.06f + 0.94f * day);
            try (RenderPass pass = openPass("Main", OptionalInt.of(sky), OptionalDouble.of(1.0))) {
                drawTerrain(new Matrix4f(viewProj).translate((float) -cam.x, (float) -cam.y, (float) -cam.z), day);
            }
            // Posted once here, with no stage, camera or matrices, after the terrain; NeoForge
            // posts it at each render stage with that frame's data.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent());
        });
        CloudStatus clouds = minecraft.options.getCloudsType();
        if (clouds != CloudStatus.OFF) {
            addCloudsPass(graph, clouds, cam, level.getGameTime(), partialTick, 0xFF000000 | rgb(day, day, day), 192.33f);
        }
        graph.execute(allocator);
    }

    /**
     * ticks and partialTick are ignored here, and every non-OFF status draws alike: one flat,
     * unmoving quad at cloudHeight, where the game's clouds drift over time and fancy clouds have
     * thickness.
     */
    private void addCloudsPass(FrameGraphBuilder frameGraphBuilder, CloudStatus cloudStatus, Vec3 cameraPosition,
                               long ticks, float partialTick, int cloudColor, float cloudHeight) {
        LOGGER.info("Vanilla clouds pass added ({})", cloudStatus);
        FramePass pass = frameGraphBuilder.addPass("clouds");
        targets.main = pass.readsAndWrites(targets.main);
        pass.executes(() -> {
            try (RenderPass rp = openPass("Clouds", OptionalInt.empty(), OptionalDouble.empty())) {
                float r = minecraft.options.getEffectiveRenderDistance() * 64f;
                draw(cloudVao, GL_TRIANGLE_STRIP, 4, false, new Matrix4f(viewProj)
                        .translate(0f, (float) (cloudHeight - cameraPosition.y), 0f).scale(r, 1f, r),
                        (cloudColor >> 16 & 255) / 255f, 0.8f);
            }
        });
    }

    private RenderPass openPass(String label, OptionalInt clearColor, OptionalDouble clearDepth) {
        RenderTarget target = targets.main.get();
        ensureGl();
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label,
                target.getColorTextureView(), clearColor, target.getDepthTextureView(), clearDepth);
    }

    /**
     * One smooth mesh over the heightmap here, built once per level, in place of the game's
     * block-by-block chunk sections.
     */
    private void drawTerrain(Matrix4f mvp, float day) {
        if (terrainVao == 0) {
            buildTerrain();
        }
        draw(terrainVao, GL_TRIANGLES, terrainIndices, true, mvp, 0.25f + 0.75f * day, 1f);
    }

    private void draw(int vao, int mode, int count, boolean indexed, Matrix4f mvp, float light, float alpha) {
        glUseProgram(program);
        glUniformMatrix4fv(glGetUniformLocation(program, "Mvp"), false, mvp.get(new float[16]));
        glUniform4f(glGetUniformLocation(program, "Tint"), light, light, light, alpha);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        glDepthMask(alpha >= 1f);
        glDisable(GL_CULL_FACE);
        if (alpha < 1f) {
            glEnable(GL_BLEND);
            glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        }
        glBindVertexArray(vao);
        if (indexed) {
            glDrawElements(mode, count, GL_UNSIGNED_INT, 0L);
        } else {
            glDrawArrays(mode, 0, count);
        }
        glBindVertexArray(0);
        glUseProgram(0);
        glDisable(GL_BLEND);
        glDepthMask(true);
    }

    /** One vertex per column of the heightmap at its top, coloured by height and lit by slope. */
    private void buildTerrain() {
        int sx = level.sizeX(), sz = level.sizeZ(), x0 = level.minX(), z0 = level.minZ();
        float[] data = new float[sx * sz * 6];
        Vector3f sun = new Vector3f(0.4f, 0.8f, 0.3f).normalize();
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                float h = level.surfaceY(x0 + x, z0 + z) + 1;
                float dx = level.surfaceY(x0 + Math.min(x + 1, sx - 1), z0 + z) - level.surfaceY(x0 + Math.max(x - 1, 0), z0 + z);
                float dz = level.surfaceY(x0 + x, z0 + Math.min(z + 1, sz - 1)) - level.surfaceY(x0 + x, z0 + Math.max(z - 1, 0));
                float shade = 0.45f + 0.55f * Math.max(0f, new Vector3f(-dx, 2f, -dz).normalize().dot(sun));
                float[] c = h > 190 ? new float[] {0.95f, 0.95f, 0.97f} : h > 130 ? new float[] {0.5f, 0.48f, 0.45f}
                        : h > 63 ? new float[] {0.33f, 0.55f, 0.22f} : new float[] {0.2f, 0.3f, 0.7f};
                int i = (z * sx + x) * 6;
                data[i] = x0 + x + 0.5f;
                data[i + 1] = h;
                data[i + 2] = z0 + z + 0.5f;
                data[i + 3] = c[0] * shade;
                data[i + 4] = c[1] * shade;
                data[i + 5] = c[2] * shade;
            }
        }
        int[] idx = new int[(sx - 1) * (sz - 1) * 6];
        int n = 0;
        for (int z = 0; z < sz - 1; z++) {
            for (int x = 0; x < sx - 1; x++) {
                int a = z * sx + x;
                for (int v : new int[] {a, a + sx, a + 1, a + 1, a + sx, a + sx + 1}) {
                    idx[n++] = v;
                }
            }
        }
        terrainVao = vao(data);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, glGenBuffers());
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, idx, GL_STATIC_DRAW);
        glBindVertexArray(0);
        terrainIndices = n;
    }

    /** A VAO (left bound) over interleaved position + colour floats. */
    private static int vao(float[] data) {
        int vao = glGenVertexArrays();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, glGenBuffers());
        glBufferData(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 24, 0L);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, 24, 12L);
        glEnableVertexAttribArray(0);
        glEnableVertexAttribArray(1);
        return vao;
    }

    private void ensureGl() {
        if (program != 0) {
            return;
        }
        program = glCreateProgram();
        for (int type : new int[] {GL_VERTEX_SHADER, GL_FRAGMENT_SHADER}) {
            int shader = glCreateShader(type);
            glShaderSource(shader, type == GL_VERTEX_SHADER ? VSH : FSH);
            glCompileShader(shader);
            glAttachShader(program, shader);
        }
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("Level shader: " + glGetProgramInfoLog(program));
        }
        cloudVao = vao(new float[] {-1, 0, -1, 1, 1, 1, 1, 0, -1, 1, 1, 1, -1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1});
        glBindVertexArray(0);
    }

    /** The game's daylight curve: 1 at noon (6000), 0 at midnight. */
    private float daylight() {
        double t = level.getDayTime() / 24000.0 - 0.25;
        return (float) Math.max(0, Math.min(1, Math.cos((t - Math.floor(t)) * 2 * Math.PI) * 2 + 0.5));
    }

    private static int rgb(float r, float g, float b) {
        return (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }
}
