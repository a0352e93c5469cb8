package mobius.dyclouds.client.render.gl;

import static org.lwjgl.opengl.GL43.*;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.CloudNoise;
import mobius.dyclouds.client.render.SatelliteTexture;
import mobius.dyclouds.client.render.StuckClouds;
import mobius.dyclouds.client.render.TerrainHeightField;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.compat.IrisCompat;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL43;

/**
 * Volumetric voxel cloud renderer: clouds become a set of cube faces generated fully on
 * the GPU by a compute shader and drawn as one instanced quad.
 *
 * <p>The density field follows the camera. Chunks are arranged in concentric view-distance
 * rings: near ones at fine resolution, far ones progressively coarser (×2/×4/×8/...) up to
 * the configured reach. On a band or weather change the new field cross-fades over the old
 * one; a plain drift is seamless.
 */
public final class VoxelCloudRenderer {
    private VoxelCloudRenderer() {}

    private static final int SIDE_BINDING = 0;
    private static final int COUNTER_BINDING = 1;
    /**
     * Every scratch size and face copy uses this 32-byte stride.
     */
    private static final int BYTES_PER_FACE = 32;        // 2 × vec4

    /** Voxels per chunk side; a chunk spans {@code CHUNK_VOX × scale} blocks. */
    private static final int CHUNK_VOX = 128;
    /**
     * generateChunk divides grid sizes by these to get work-group counts.
     */
    private static final int LOCAL_X = 4, LOCAL_Y = 4, LOCAL_Z = 4;
    /** Max voxels per compute dispatch in Y. */
    private static final int MAX_GRID_Y = 224;
    /** Chunk generations dispatched per frame. */
    private static final int GEN_BUDGET = 8;
    /** Worst-case faces a single chunk can emit. */
    private static final int SCRATCH_FACES = 3_000_000;
    /** Max volumetric cloud layers. */
    private static final int MAX_LAYERS = 6;
    /** Floats per layer in the compute shader's LayerData uniform array. */
    public static final int LAYER_FLOATS = 11;

    /** Voxel size (blocks) per LOD level. */
    private static final int[] LOD_SCALE = {1, 2, 4, 8, 16, 32, 64, 128};

    private static final float DEPTH_ZERO_TO_ONE = 0.0F;

    /** Outer distance bound (blocks) of each LOD level. */
    private static final int[] LOD_RADIUS = {384, 896, 1920, 3968, 8064, 16320, 32640, 65280};

    /** Night cloud brightness per moon phase. */
    private static final float[] MOON_PHASE_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    private static GlShader shader;
    private static ComputeShader compute;
    private static InstanceableMesh mesh;
    private static Ssbo scratch;
    private static Ssbo counter;

    /** Active field: chunks keyed by {@link #key}. */
    private static final Map<Long, CloudChunk> chunks = new HashMap<>();
    /** Previous field kept around to cross-fade out over whatever replaced it. */
    private static final Map<Long, CloudChunk> outgoing = new HashMap<>();
    /**
     * Start of the current cross-fade; transitionGrow measures from it whenever outgoing is
     * non-empty.
     */
    private static long transitionStartNanos;
    /** Full LOD-boundary rebuild: old field covers the whole screen until the new one is ready or times out. */
    private static boolean lodRebuild;
    private static long lodRebuildStart;
    private static WeatherState lastStage;
    private static boolean failed;
    /** Full-screen fog / lightning-flash overlay. */
    private static GlShader fogShader;
    /**
     * Shared empty VAO for the full-screen and cirrus draws; -1 until loaded.
     */
    private static int fogVao = -1;
    /** In-cloud / weather fog state blended over the scene. */
    private static float fogAlpha;            // eased current opacity
    private static float fogR = 1, fogG = 1, fogB = 1;   // current fog color
    private static long fogLastNanos;
    /** Optional high-cloud (cirrus) plane — a 2D layer for wisps far above the bands. */
    private static GlShader highCloudShader;
    private static boolean cirrusActive;
    private static float cirrusBase, cirrusFootprint, cirrusCoverage, cirrusStretch, cirrusBright, cirrusSeed;
    /** Cloud-local camera XZ for the frame being drawn (camera minus wind drift) + draw distance. */
    private static double frameCloudCamX, frameCloudCamZ, frameOurDist;
    /** Whether the dynamic draw distance is currently shrinking the reach. */
    private static boolean frameDynActive;
    /** Smoothed dynamic draw distance. */
    private static double dynDistCur = -1;
    /** Floor for the dynamic draw distance. */
    private static final double DYN_MIN_DIST = 700;

    /** Top-down coverage map resolution (compute-written, sampled by the shadow overlay). */
    private static final int COVERAGE_SIZE = 1024;
    /** World span the coverage map covers (blocks) — centered on the camera. */
    private static final float COVERAGE_SPAN = 6144;
    /** Layers stacked into the coverage map. */
    private static final int COVERAGE_MAX_LAYERS = 4;
    private static int coverageTex = -1;
    private static ComputeShader coverageCompute;
    /** World origin (cloud-local, wind-relative) of the current coverage map. */
    private static float coverageOriginX, coverageOriginZ;
    /** Tracks the layer parameters so the map rebuilds when the field changes. */
    private static float[] coverageParams;
    /** Full-screen cloud-shadow overlay (multiplies the scene by the world-space coverage map). */
    private static GlShader shadowApplyShader;
    /** Under-deck height fog (rain / storm / orcan), drawn off the depth buffer. */
    private static GlShader underDeckFogShader;

    // Color-model outputs captured each frame (see computeCloudColors).
    private static final float[] cloudSun = {1f, 1f, 1f};
    private static final float[] cloudAmbient = {0.7f, 0.7f, 0.7f};
    /** Per-layer base RGB (0..1) / opacity (0..1). */
    private static final float[] curLayerBaseColor = new float[MAX_LAYERS * 3];
    private static final float[] curLayerOpacity = new float[MAX_LAYERS];
    // Per-layer colors handed to the chunk-draw shader.
    private static final float[] layerSun = new float[MAX_LAYERS * 3];
    private static final float[] layerAmbient = new float[MAX_LAYERS * 3];
    private static final float[] layerOpacity = new float[MAX_LAYERS];
    // Per-layer mid-deck heights.
    private static final float[] layerDeck = new float[MAX_LAYERS];
    // Cirrus layer colors (fed to the high-cloud shader).
    private static final float[] cirrusSun = {1f, 1f, 1f};
    private static final float[] cirrusAmbient = {0.7f, 0.7f, 0.7f};
    private static float cirrusOpacity = 200f / 255f;
    private static final float[] cirrusBaseColor = {1f, 1f, 1f};
    /** Last rendered parameter set — chunks rebuild only when this actually changes. */
    private static float[] lastParams;

    // Per-layer shape data and voxel scale.
    private static final float[] curLayerData = new float[MAX_LAYERS * LAYER_FLOATS];
    private static final int[] curLayerVoxelScale = new int[MAX_LAYERS];
    /** Per-layer band limits passed to the density field. */
    private static final float[] curLayerBandLo = new float[MAX_LAYERS];
    private static final float[] curLayerBandHi = new float[MAX_LAYERS];
    /** Region kill-switch strength (0 = off). */
    private static float curRegionScale;

    /** Cirrus band; default is wide open. */
    private static float cirrusBandLo = -9f, cirrusBandHi = 9f;

    /** Progressive-fill ramp: tighter generate budget on a fresh field. */
    private static int fillRampLeft;

    /** Coverage-map throttle for stuck-cloud refreshes. */
    private static long lastCoverageNanos;

    /** Number of active volumetric cloud layers (0..MAX_LAYERS). */
    private static int curLayerCount;

    /** Camera/world/frame-time snapshot captured for the next render. */
    private static volatile Vec3 frameCameraPos;
    private static volatile ClientLevel frameWorld;
    private static volatile float frameTickDelta;

    /** Whether a captured frame is waiting to be rendered. */
    private static volatile boolean frameValid;
    /** Captured projection matrix. */
    private static volatile Matrix4f frameProjection;
    /** Captured pure projection, used to extend the far plane for the clouds. */
    private static volatile Matrix4f frameProjectionPure;
    /** Captured view matrix. */
    private static volatile Matrix4f frameView;

    // Accumulated wind drift of the cloud field; the camera subtracts this offset.
    private static double frameWindX;
    private static double frameWindZ;
    /** Whether terrain interaction is bound for the current draw. */
    private static boolean drawTerrain;
    // Vertical cull box (world Y) + last band signature.
    private static float cullYMin = 150f, cullYMax = 400f;
    /**
     * Flattened {bottom, top, scale} triples of the last sub-band list.
     */
    private static int[] lastBandsSig;
    private static int logThrottle;

    /** Cached Iris-active flag for the current frame, read once in {@link #renderFromEvent}. */
    private static boolean shadersActive;

    /** Whether the satellite field drives this frame. */
    private static boolean satMode;

    /** Overscan factor of the satellite region over the render radius. */
    public static final double SAT_OVERSCAN = 1.6;
    private static boolean satAnchorSet;              // anchored yet?
    private static double satAnchorWorldX, satAnchorWorldZ;  // frozen world anchor (block coords)

    public static void captureProjection(Matrix4f projection) {
        // Copies the matrix, so later changes by the caller do not alter the captured frame.
        frameProjection = new Matrix4f(projection);
    }

    public static void captureProjectionPure(Matrix4f projection) {
        frameProjectionPure = new Matrix4f(projection);
    }

    public static void captureView(Matrix4f view) {
        frameView = new Matrix4f(view);
    }

    public static void captureFrame(Vec3 cameraPos, ClientLevel world, float tickDelta) {
        frameCameraPos = cameraPos;
        frameWorld = world;
        frameTickDelta = tickDelta;
        // Written last, so a reader that sees the flag also sees the fields written above.
        frameValid = true;
    }

    /** Renders the last captured frame, once; skipped under shaders unless supported, and in the shadow pass. */
    public static void renderFromEvent() {
        if (!frameValid) return;
        Vec3 cam = frameCameraPos;
        // Cleared before rendering, so a capture is rendered at most once even when render returns
        // early.
        frameValid = false;
        if (cam == null) return;
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled) return;
        IrisCompat iris = IrisCompat.instance();
        shadersActive = iris.isShadersEnabled();
        if (shadersActive) {
            if (!cfg.shaderSupport) return;
            if (iris.isRenderingShadowPass()) return;
        }
        render(cam);
    }

    /** Lat/lon the satellite anchor was set for. */
    private static double satPickedLat = Double.NaN;
    private static double satPickedLon = Double.NaN;

    private static boolean forceCloudsPassDraw;

    /** Accumulated wind drift offset (world blocks). */
    private static double windOffX, windOffZ;
    /** nanoTime of the last accumulation, or 0 to skip the first frame. */
    private static long windLastNanos;

    public static void setForceCloudsPassDraw(boolean forceCloudsPassDraw) {
        VoxelCloudRenderer.forceCloudsPassDraw = forceCloudsPassDraw;
    }

    public static boolean wantsCloudsPassDraw() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled) {
            return false;
        }
        if (forceCloudsPassDraw) {
            return true;
        }
        return cfg.shaderSupport && IrisCompat.instance().isShadersEnabled();
    }

    /** Builds and draws this frame's cloud volume from the captured camera state. */
    private static void render(Vec3 cameraPos) {
        if (failed) return;
        Matrix4f proj = frameProjection;
        if (proj == null) return;
        if (!ensureLoaded()) return;

        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        WeatherState activeStage = null; // tracked for the transition trigger
        cirrusActive = false;
        // The region kill-switch only applies with dynamic weather.
        curRegionScale = cfg.dynamicWeather ? DynamicSkies.regionScale(cfg.realisticMode) : 0f;
        // Bands are reset each frame to the wide-open ±9, so layers that set no band, and unused
        // slots, compare equal in layerSnapshot.
        Arrays.fill(curLayerBandLo, -9f);
        Arrays.fill(curLayerBandHi, 9f);
        cirrusBandLo = -9f;
        cirrusBandHi = 9f;
        satMode = false;

        /* Real-weather mode (realistic + real-life weather on): a satellite cloud field anchored
         * at the player's world position. Otherwise the synthetic layers are used. */
        boolean satEnabled = cfg.realLifeWeather && cfg.realisticMode;
        if (satEnabled) {
            double camWX = cameraPos.x();
            double camWZ = cameraPos.z();
            // Freeze the anchor at the first sample; reset when the picked location changes.
            if (!satAnchorSet || cfg.realLifeLat != satPickedLat || cfg.realLifeLon != satPickedLon) {
                satAnchorSet = true;
                satPickedLat = cfg.realLifeLat;
                satPickedLon = cfg.realLifeLon;
                satAnchorWorldX = camWX;
                satAnchorWorldZ = camWZ;
                SatelliteClouds.clear();
            }
            double mpp = cfg.metersPerBlock();
            double halfBlocks = cfg.renderRadiusBlocks() * SAT_OVERSCAN; // include overscan
            // A render radius of 4000 blocks at 1 m per block gives 2 × 6400 × 1 / 1000 = 12.8 km.
            double regionKm = 2 * halfBlocks * mpp / 1000.0;
            // Refetch when the camera drifted far from the field's center or the field is older than 10 minutes.
            SatelliteClouds.Field f = SatelliteClouds.latest();
            // The 35% limit is 1400 blocks at a 4000-block radius.
            boolean need = f == null
                    || Math.hypot(camWX - f.centerWorldX(), camWZ - f.centerWorldZ()) > cfg.renderRadiusBlocks() * 0.35
                    || System.currentTimeMillis() - f.fetchedAtMs() > 600_000;
            if (need) {
                // 111,320 m per degree of latitude, with longitude degrees shrinking by cos(lat).
                // At 1 m per block, moving 11,132 blocks toward +Z asks for a point 0.1° further
                // south.
                double dLat = -(camWZ - satAnchorWorldZ) * mpp / 111_320.0;          // +Z = south
                double dLon = (camWX - satAnchorWorldX) * mpp / (111_320.0 * Math.cos(Math.toRadians(satPickedLat)));
                SatelliteClouds.requestRefresh(satPickedLat + dLat, satPickedLon + dLon, regionKm, camWX, camWZ, 12_000);
            }
            SatelliteTexture.update();
        } else if (satAnchorSet) {
            // Turning real weather off drops the anchor, so turning it back on anchors afresh at
            // the camera.
            satAnchorSet = false;
        }
        // Until the satellite texture is ready, the synthetic weather or preview layers below are
        // used.
        boolean satActive = satEnabled && SatelliteTexture.ready();

        if (satActive) {
            // The satellite field is a single cumulus-type volume layer; the weather stage is
            // still tracked for fog / flash / shadow gates.
            satMode = true;
            WeatherController.update(frameWorld, frameTickDelta);
            activeStage = WeatherController.current();
            curLayerVoxelScale[0] = cfg.voxelScaleFor(ShapeType.CUMULUS);
            writeLayer(0, cfg.shapeFor(ShapeType.CUMULUS), cfg.shapeFor(ShapeType.CUMULUS).coverage);
            curLayerCount = 1;
        } else if (cfg.weatherEnabled) {
            WeatherController.update(frameWorld, frameTickDelta);
            WeatherState st = WeatherController.current();
            activeStage = st;
            int vi = 0;
            if (cfg.dynamicWeather) {
                DynamicSkies.DynLayer[] dyn = DynamicSkies.layersFor(st);
                // Cirrus entries do not take a volume slot. The loop stops once six volume layers
                // are filled, so later entries, cirrus included, are dropped.
                for (int i = 0; i < dyn.length && vi < MAX_LAYERS; i++) {
                    DynamicSkies.DynLayer layer = dyn[i];
                    if (layer.type() == ShapeType.CIRRUS) {
                        // Cirrus: 2D high-cloud plane gated by its own band, not a volume layer.
                        cirrusBandLo = layer.bandLo();
                        cirrusBandHi = layer.bandHi();
                        // The source index i, not vi, feeds the cirrus seed.
                        captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                    } else {
                        curLayerBandLo[vi] = layer.bandLo();
                        curLayerBandHi[vi] = layer.bandHi();
                        curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                        writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
                    }
                }
            } else {
                for (int i = 0; i < st.layers.length && vi < MAX_LAYERS; i++) {
                    WeatherState.Layer layer = st.layers[i];
                    if (layer.type() == ShapeType.CIRRUS) {
                        captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                    } else {
                        curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                        writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
                    }
                }
            }
            curLayerCount = vi;
        } else {
            DynamicCloudsConfig.ShapeParams p = cfg.shapeFor(cfg.previewType);
            if (cfg.previewType == ShapeType.CIRRUS) {
                captureCirrus(p, p.coverage, 0);
                // A cirrus preview leaves zero volume layers.
                curLayerCount = 0;
            } else {
                curLayerVoxelScale[0] = cfg.voxelScaleFor(cfg.previewType);
                writeLayer(0, p, p.coverage);
                curLayerCount = 1;
            }
        }

        // Stuck-cloud clumps update on the render thread, then feed the noise sampler.
        StuckClouds.update(frameWorld, cameraPos.x(), cameraPos.z(), frameWindX, frameWindZ, curLayerData, curLayerCount,
                Minecraft.getInstance().isPaused());
        CloudNoise.setRegion(curRegionScale, curLayerBandLo, curLayerBandHi);
        // frameWindX/Z, here and in StuckClouds.update above, still hold last frame's drift;
        // windOffset refreshes them further down.
        CloudNoise.setStuck(StuckClouds.uniformData(), StuckClouds.count(), (float) frameWindX, (float) frameWindZ);

        // When the field changes on a stage change, freeze the old field in `outgoing` and grow
        // the new one in `chunks` on top; otherwise rebuild from scratch.
        float[] snap = layerSnapshot(curLayerCount);
        if (!Arrays.equals(snap, lastParams)) {
            // A cross-fade needs a stage change and an existing field. Any other parameter change,
            // including the first frame, rebuilds from scratch.
            boolean stageChange = cfg.smoothTransitions && activeStage != null
                    && activeStage != lastStage && !chunks.isEmpty();
            if (stageChange) {
                beginTransition();
            } else {
                clearChunks();
            }
            lastParams = snap;
            StuckClouds.notifyFieldChanged();
        }
        lastStage = activeStage;

        // Merge overlapping layer bands (at the finest of their voxel scales), then split them into
        // sub-bands whose scale follows the vertical distance from a snapped camera reference height.
        int[][] layerBands = new int[curLayerCount][3];
        for (int i = 0; i < curLayerCount; i++) {
            int o = i * LAYER_FLOATS;
            float base = curLayerData[o];
            float thick = curLayerData[o + 3];
            float detail = curLayerData[o + 5];
            float ragged = curLayerData[o + 6];
            // The band is padded below by the ragged base plus 6 blocks, and above by thickness,
            // detail and 8 blocks. Base 200, thickness 100, detail 10 and ragged 5 give 189..318.
            layerBands[i][0] = (int) Math.floor(base - ragged - 6.0f);
            layerBands[i][1] = (int) Math.ceil(base + thick + detail + 8.0f);
            layerBands[i][2] = curLayerVoxelScale[i];
        }
        // Sorting by bottom lets one pass merge. Bands within 24 blocks join, and the merged band
        // takes the finest voxel scale among its members.
        Arrays.sort(layerBands, Comparator.comparingInt(b -> b[0]));
        List<int[]> merged = new ArrayList<>();
        for (int[] b : layerBands) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && b[0] <= last[1] + 24) {
                last[1] = Math.max(last[1], b[1]);
                last[2] = Math.min(last[2], b[2]);
            } else {
                merged.add(new int[] {b[0], b[1], b[2]});
            }
        }
        // The camera reference is snapped to the middle of a 512-block step (y = 70 gives 256, y =
        // 600 gives 768). The sub-band split and the band signature therefore change only when the
        // camera crosses a step, not every frame.
        int camRefY = (int) Math.floor(cameraPos.y() / 512.0) * 512 + 256;
        List<int[]> bands = new ArrayList<>();
        for (int[] b : merged) {
            emitSubBands(b[0], b[1], camRefY, b[2], bands);
        }
        // Vertical cull box. When cirrus is on, extend the top to the cirrus plane height.
        int yBottom, yTop;
        if (merged.isEmpty()) {
            // With no volume layers, the cull box collapses to a single height: the cirrus base,
            // or camRefY.
            yBottom = yTop = cirrusActive ? (int) cirrusBase : camRefY;
        } else {
            yBottom = merged.get(0)[0];
            yTop = merged.get(merged.size() - 1)[1];
        }
        if (cirrusActive) {
            yTop = Math.max(yTop, (int) cirrusBase);
        }
        // Shared by every chunk's cull box in drawField.
        cullYMin = yBottom;
        cullYMax = yTop;
        // Reset the field only when the band structure actually changes.
        int[] sig = new int[bands.size() * 3];
        for (int i = 0; i < bands.size(); i++) {
            sig[i * 3] = bands.get(i)[0];
            sig[i * 3 + 1] = bands.get(i)[1];
            sig[i * 3 + 2] = bands.get(i)[2];
        }
        // A different band structure changes chunk geometry in every column, so the field must be
        // rebuilt. The parameter check above runs first; if both change in one frame,
        // beginTransition has already emptied chunks.
        if (!Arrays.equals(sig, lastBandsSig)) {
            // Keep the current mesh on screen while the new field builds within the per-frame
            // budget; if nothing is drawn or a freeze is already running, clear immediately.
            if (!chunks.isEmpty() && outgoing.isEmpty()) {
                // Only one field fits in outgoing, so a freeze needs a visible field and no freeze
                // or cross-fade already holding outgoing.
                outgoing.putAll(chunks);
                chunks.clear();
                lodRebuild = true;
                lodRebuildStart = System.nanoTime();
            } else {
                // clearChunks leaves outgoing alone, so a running cross-fade continues over the
                // rebuilt field.
                clearChunks();
            }
            lastBandsSig = sig;
        }

        // Wind drift; applied at draw time through the model-view translate and shader uniforms.
        double[] wind = windOffset(WindController.speed(), WindController.angle());
        frameWindX = wind[0];
        frameWindZ = wind[1];
        double maxReach = LOD_RADIUS[LOD_RADIUS.length - 1]; // full LOD reach
        // Capped at the last LOD_RADIUS entry because no ring exists beyond it.
        double baseReach = Math.min(cfg.renderRadiusBlocks(), maxReach);
        double ourDist = baseReach;
        if (cfg.realisticMode) {
            double maxBase = 0;
            for (int i = 0; i < curLayerCount; i++) {
                maxBase = Math.max(maxBase, curLayerData[i * LAYER_FLOATS]);
            }
            // For example, a cloud base of 1500 with the camera at 100 gives upReach 1400 and 1400
            // / 0.364 ≈ 3846 blocks, capped at maxReach.
            double upReach = Math.max(0.0, maxBase - cameraPos.y());
            // Realistic mode extends the reach so high cloud bases stay visible toward the horizon.
            ourDist = Math.min(maxReach, Math.max(baseReach, upReach / 0.364));
        }
        double fullDist = ourDist;
        // Dynamic cloud distance: shrink the reach as weather fog closes in.
        if (cfg.dynamicCloudDistance && cfg.weatherFog) {
            // t rises from 0 at fogAlpha 0.12 to 1 at 0.80, so fullDist 3000 with fogAlpha 0.46
            // targets 1850. fogAlpha is still last frame's value, because updateFog runs later in
            // render.
            double t = clampf((fogAlpha - 0.12f) / 0.68f, 0f, 1f);
            double target = fullDist + (DYN_MIN_DIST - fullDist) * t;
            // A non-positive dynDistCur (-1 initially and after close) snaps straight to the
            // target. Otherwise 5% of the gap closes per frame.
            dynDistCur = dynDistCur <= 0 ? target : dynDistCur + (target - dynDistCur) * 0.05;
            // The DYN_MIN_DIST floor is applied last, so it wins even when fullDist is smaller.
            ourDist = Math.max(DYN_MIN_DIST, Math.min(fullDist, dynDistCur));
            // The reach counts as dynamic only when it is more than 2% below the full reach.
            frameDynActive = ourDist < fullDist * 0.98;
        } else {
            dynDistCur = fullDist;
            frameDynActive = false;
        }

        // Chunks live in wind-subtracted cloud-local space.
        updateChunks(cameraPos.x() - wind[0], cameraPos.z() - wind[1], bands, ourDist);
        // Publish this frame's cloud-local camera XZ (camera minus wind drift) for cirrus.
        frameCloudCamX = cameraPos.x() - wind[0];
        frameCloudCamZ = cameraPos.z() - wind[1];
        frameOurDist = ourDist;
        if (cfg.terrainInteraction) {
            // Re-center the terrain heightmap on the camera and mark affected chunks for regeneration.
            TerrainHeightField.update(frameWorld, cameraPos.x(), cameraPos.z());
            // Runs after updateChunks, so chunks marked stale here are regenerated from the next
            // frame on and keep drawing until then.
            invalidateTerrainChunks();
        }

        /* Cloud projection: the captured projection with its far plane extended to the slant
         * reach of the clouds; the model-view is the captured view plus the wind/camera translate. */
        double upReach = Math.max(0.0, yTop - cameraPos.y());
        // The far plane covers the diagonal to the farthest cloud plus 15%. ourDist 3000 and
        // upReach 400 give √(3000²+400²) ≈ 3026.5, so about 3480.
        float slantFar = (float)(Math.sqrt(ourDist * ourDist + upReach * upReach) * 1.15);
        Matrix4f pure = frameProjectionPure;
        Matrix4f cloudProj;
        if (pure != null) {
            // extra = pure⁻¹ × proj holds whatever the captured projection adds beyond the pure
            // one. It is reapplied after extending, so only the far plane changes. It is the
            // identity when both matrices are equal.
            Matrix4f extra = new Matrix4f(pure).invert().mul(proj);
            cloudProj = new Matrix4f(extendFarPlane(pure, slantFar)).mul(extra);
        } else {
            cloudProj = extendFarPlane(proj, slantFar);
        }
        Matrix4f mvCloud = frameView != null ? new Matrix4f(frameView) : new Matrix4f(RenderSystem.getModelViewMatrix());
        // Chunk coordinates are cloud-local (world minus wind drift). Translating by wind minus
        // camera turns them into camera-relative view space.
        mvCloud.translate(
                (float)(frameWindX - cameraPos.x()), (float) -cameraPos.y(), (float)(frameWindZ - cameraPos.z()));

        updateFog(cameraPos, wind, frameWorld, frameTickDelta);
        if (!shadersActive) {
            ensureCoverageMap(cameraPos, wind); // clouds' own top-down shadows — only without shaders
        }
        drawChunks(mvCloud, cloudProj, frameWorld, frameTickDelta);
    }

    /**
     * Updates the fog overlay: under-deck weather haze and in-cloud fog (when the camera
     * sits inside a cloud of the current density field).
     */
    private static void updateFog(Vec3 cameraPos, double[] wind,
                                  ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Uses the normalized sun y. The 0.18 floor keeps the fog tinted at night.
        float day = Math.max(0.18f, sunDirection(world, tickDelta).y * 1.3f + 0.25f);
        float target = 0f;
        float tr = 0.72f * day, tg = 0.74f * day, tb = 0.78f * day;

        if (cfg.weatherEnabled) {
            // Under-deck weather haze (ORCAN > STORM > RAIN).
            if (cfg.weatherFog && !WeatherController.cameraAboveClouds()) {
                float haze = Math.min(0.85f, stageHaze(WeatherController.current()) * cfg.weatherFogDensity);
                if (haze > target) {
                    target = haze;
                    float g = 0.72f * day;
                    tr = g;
                    tg = g * 1.02f;
                    tb = g * 1.08f;
                }
            }

            // In-cloud fog: sample each layer at the camera's voxel; the first hit decides.
            if (cfg.fogInClouds) {
                float cx = (float)(cameraPos.x() - wind[0]);
                float cy = (float) cameraPos.y();
                float cz = (float)(cameraPos.z() - wind[1]);
                for (int i = 0; i < curLayerCount; i++) {
                    int o = i * LAYER_FLOATS;
                    // Layers with a voxel scale below 1 are sampled on 1-block voxels.
                    float vs = Math.max(1f, curLayerVoxelScale[i]);
                    // Samples the center of the camera's voxel at the layer's own scale, in
                    // cloud-local XZ: cx = 13 with vs 4 samples 14.
                    float sx = (float)(Math.floor(cx / vs) * vs + vs * 0.5f);
                    float sy = (float)(Math.floor(cy / vs) * vs + vs * 0.5f);
                    float sz = (float)(Math.floor(cz / vs) * vs + vs * 0.5f);
                    if (CloudNoise.layerCloud(curLayerData, o, sx, sy, sz)) {
                        float cloudFog = Math.min(0.98f, Math.max(0f, cfg.fogDensity));
                        if (cloudFog > target) {
                            target = cloudFog;
                            float shade = curLayerData[o + 9] * CloudNoise.gradientShade(curLayerData, o, cy);
                            float c = Math.min(1f, shade * day);
                            tr = c;
                            tg = c;
                            tb = c;
                        }
                        break;
                    }
                }
            }
        }

        // While fog fades out, the last color is held so the overlay keeps its hue.
        if (target > 0f) { // take fog color only while some fog is showing
            fogR = tr;
            fogG = tg;
            fogB = tb;
        }
        long now = System.nanoTime();
        // dt is 0 on the first call and capped at 0.1 s, so one long frame closes at most half the
        // gap. At 60 fps about 8% of the gap closes per frame.
        float dt = fogLastNanos == 0 ? 0f : Math.min(0.1f, (now - fogLastNanos) / 1_000_000_000f);
        fogLastNanos = now;
        fogAlpha += (target - fogAlpha) * Math.min(1f, dt * 5f);
    }

    /** Weather haze opacity per weather stage. */
    private static float stageHaze(WeatherState stage) {
        return switch (stage) {
            case ORCAN -> 0.32f;
            case STORM -> 0.15f;
            case RAIN -> 0.08f;
            default -> 0f;
        };
    }

    /**
     * Wind drift offset (world blocks), advanced by {@code windSpeed × dt} along
     * {@code windAngle}. Frozen on pause and across gaps of 1 s or more so a resume doesn't jump.
     */
    private static double[] windOffset(double windSpeed, double windAngle) {
        // windAngle is in degrees, 0 along +X and 90 along +Z. Speed 4 at 90° over 0.5 s adds 2
        // blocks to Z.
        long now = System.nanoTime();
        if (Minecraft.getInstance().isPaused()) {
            // Refreshing the timestamp while paused makes the first unpaused frame measure from
            // the pause.
            windLastNanos = now;
            return new double[] {windOffX, windOffZ};
        }
        if (windLastNanos != 0) {
            // Gaps of a second or more, and readings that did not advance, add nothing.
            double dt = (now - windLastNanos) / 1_000_000_000.0;
            if (dt > 0 && dt < 1.0) {
                double rad = Math.toRadians(windAngle);
                windOffX += Math.cos(rad) * windSpeed * dt;
                windOffZ += Math.sin(rad) * windSpeed * dt;
            }
        }
        windLastNanos = now;
        return new double[] {windOffX, windOffZ};
    }

    /**
     * Returns a copy of the perspective projection with its far plane pushed out to
     * {@code desiredFar}. If near/far can't be recovered from the matrix, or the current far
     * plane already reaches far enough, the projection is returned untouched.
     */
    private static Matrix4f extendFarPlane(Matrix4f p, float desiredFar) {
        // For an OpenGL-style perspective matrix, m22 = (f+n)/(n-f) and m32 = 2fn/(n-f). So
        // m32/(m22-1) gives n and m32/(m22+1) gives f. A denominator near zero means the matrix is
        // not of that form.
        float denom = p.m22() - 1.0f;
        if (Math.abs(denom) < 1e-6f) return p;
        float near = p.m32() / denom;
        float currentFar = p.m32() / (p.m22() + 1.0f);
        // The negated test also rejects a NaN near plane. Both early returns hand back the
        // argument itself, not a copy, so callers must not mutate the result.
        if (!(near > 0.0f) || currentFar >= desiredFar) return p;
        Matrix4f out = new Matrix4f(p);
        // Rebuilds both depth terms from the recovered near plane and the new far plane, leaving
        // field of view and aspect as they were.
        out.m22((desiredFar + near) / (near - desiredFar));
        out.m32(2.0f * desiredFar * near / (near - desiredFar));
        return out;
    }

    // ======================================================================
    // LOD FIELD
    // ======================================================================

    /**
     * Splits one band into sub-bands whose voxel scale follows the vertical distance from
     * {@code camRefY}, never finer than {@code floor}; each sub-band is at most
     * {@link #MAX_GRID_Y} voxels tall.
     */
    private static void emitSubBands(int bottom, int top, int camRefY, int floor, List<int[]> out) {
        if (camRefY <= bottom) {
            // Camera below: walk upward from the bottom.
            int cur = bottom;
            while (cur < top) {
                // The scale is chosen at the sub-band's near edge and kept for its whole height.
                // With camRefY 256 and a band of 256..420, dy = 0 gives scale 1 (or floor if
                // larger), and the 164 voxels fit under MAX_GRID_Y as one sub-band.
                int scale = Math.max(scaleForVerticalDistance(cur - camRefY), floor);
                int end = Math.min(top, cur + MAX_GRID_Y * scale);
                out.add(new int[] {cur, end, scale});
                cur = end;
            }
        } else if (camRefY >= top) {
            // Camera above: walk downward from the top.
            int cur = top;
            while (cur > bottom) {
                int scale = Math.max(scaleForVerticalDistance(camRefY - cur), floor);
                int start = Math.max(bottom, cur - MAX_GRID_Y * scale);
                out.add(new int[] {start, cur, scale});
                cur = start;
            }
        } else {
            // With the camera inside the band, it is split at camRefY so each half is walked away
            // from the camera. Both recursive calls land in the branches above, so recursion stops
            // after one level.
            emitSubBands(bottom, camRefY, camRefY, floor, out);
            emitSubBands(camRefY, top, camRefY, floor, out);
        }
    }

    /** Voxel scale for a vertical distance, using the LOD distance table. */
    private static int scaleForVerticalDistance(int dy) {
        // dy ≤ 384 gives 1 and 385..896 gives 2; beyond 65280 the coarsest scale, 128, is used.
        // LOD_RADIUS and LOD_SCALE are paired by index and must keep the same length.
        for (int lod = 0; lod < LOD_SCALE.length; lod++) {
            if (dy <= LOD_RADIUS[lod]) {
                return LOD_SCALE[lod];
            }
        }
        return LOD_SCALE[LOD_SCALE.length - 1];
    }

    /**
     * Builds the set of wanted chunk columns per LOD ring around the camera, drops chunks no
     * longer wanted and generates missing or stale ones nearest-first within a per-frame budget.
     */
    private static void updateChunks(double camX, double camZ, List<int[]> bands, double maxFar) {
        Set<Long> wanted = new HashSet<>();
        List<long[]> toGen = new ArrayList<>(); // {distSq,lod,cx,cz}
        for (int lod = 0; lod < LOD_SCALE.length; lod++) {
            int cws = CHUNK_VOX * LOD_SCALE[lod]; // column side (blocks)
            double inner = lod == 0 ? 0 : LOD_RADIUS[lod - 1];
            // The ring reaches one column past its LOD_RADIUS, so columns straddling the boundary
            // exist in both rings; drawField draws the coarse copy first. For LOD 0 with a far
            // reach: inner 0, outer min(384+128, maxFar) = 512.
            double outer = Math.min(LOD_RADIUS[lod] + cws, maxFar);
            if (inner >= outer) {
                continue; // ring lies beyond the trimmed reach
            }
            int camCX = (int) Math.floor(camX / cws);
            int camCZ = (int) Math.floor(camZ / cws);
            // One extra column beyond the ring so the distance tests below see every column
            // touching it. LOD 0 with outer 512 scans an 11×11 block of columns.
            int maxRing = (int) Math.ceil(outer / cws) + 1;
            for (int dz = -maxRing; dz <= maxRing; dz++) {
            for (int dx = -maxRing; dx <= maxRing; dx++) {
                int wcx = camCX + dx, wcz = camCZ + dz;
                double ccx = (wcx + 0.5) * cws, ccz = (wcz + 0.5) * cws; // column center
                // Square (Chebyshev) distance makes each ring a square band that follows the
                // column grid.
                double dist = Math.max(Math.abs(ccx - camX), Math.abs(ccz - camZ)); // square ring distance
                double half = cws * 0.5;
                if (dist + half <= inner) {
                    continue; // belongs to the finer ring
                }
                if (dist - half >= outer) {
                    continue; // belongs to the coarser ring, or beyond reach
                }
                long k = key(lod, wcx, wcz);
                wanted.add(k);
                CloudChunk have = chunks.get(k);
                // A stale chunk stays in the map and keeps drawing until generateChunk replaces
                // it, so regenerating never leaves a hole.
                if (have == null || have.stale) {
                    double ex = ccx - camX, ez = ccz - camZ;
                    // The sort key is the squared Euclidean distance to the column center,
                    // truncated to long.
                    toGen.add(new long[] {(long)(ex * ex + ez * ez), lod, wcx, wcz});
                }
            }
            }
        }
        // Release chunks no longer needed by the current field.
        chunks.entrySet().removeIf(e -> {
            // Only the active field is trimmed here; outgoing chunks are left intact so they can
            // still be drawn.
            if (!wanted.contains(e.getKey())) {
                e.getValue().close();
                return true;
            }
            return false;
        });
        // A LOD rebuild completes once the new field is fully built, or after a 4 s timeout.
        if (lodRebuild
                && (toGen.isEmpty() || System.nanoTime() - lodRebuildStart > 4_000_000_000L)) {
            // toGen is empty once every wanted column exists and none is stale. The 4 s cap keeps
            // a budget-limited fill from holding the frozen field forever.
            freeOutgoing();
            lodRebuild = false;
        }
        if (toGen.isEmpty()) {
            return;
        }

        // Progressive fill: nearest first + a per-frame budget (count AND compute threads);
        // an empty field primes a short fill ramp with a tighter budget.
        toGen.sort(Comparator.comparingLong(a -> a[0]));
        int budget = GEN_BUDGET;
        long threadBudget = 12_000_000L;
        // With fillRampLeft = 3, the next three frames get thread budgets of 2,000,000, 3,000,000
        // and 6,000,000 and chunk budgets of 2, 2 and 4. After that the full 12,000,000 and 8
        // apply.
        if (chunks.isEmpty() && !toGen.isEmpty() && fillRampLeft == 0) {
            fillRampLeft = 3;
        }
        if (fillRampLeft > 0) {
            threadBudget /= (fillRampLeft * 2L);
            budget = Math.max(1, GEN_BUDGET / (fillRampLeft + 1));
            fillRampLeft--;
        }
        for (long[] g : toGen) {
            // The thread budget is checked before each dispatch, so the first chunk always runs
            // and the last one may overshoot. A LOD 0 column with one 140-voxel band costs
            // 128×128×140 = 2,293,760 threads, which alone ends a 2,000,000 ramp frame.
            if (budget-- <= 0 || threadBudget <= 0) {
                break;
            }
            threadBudget -= generateChunk((int) g[1], (int) g[2], (int) g[3], bands);
        }
    }

    /** GPU-generates one chunk column over all bands and swaps it into the field.
     *  Returns the compute threads dispatched. */
    private static long generateChunk(int lod, int wcx, int wcz, List<int[]> bands) {
        int scale = LOD_SCALE[lod];
        int cws = CHUNK_VOX * scale; // column side (blocks)
        // The counter is reset before the band dispatches, so the count read below covers every
        // band of this column and nothing else.
        counter.uploadInts(new int[] {0}, GL_DYNAMIC_DRAW);
        scratch.bindBase();
        counter.bindBase();
        compute.bind();
        compute.setFloatArray("LayerData", curLayerData);
        compute.setInt("LayerCount", curLayerCount);
        compute.setInt("MaxFaces", SCRATCH_FACES);
        compute.setFloat("RegionScale", curRegionScale);
        compute.setFloatArray("LayerBandLo", curLayerBandLo);
        compute.setFloatArray("LayerBandHi", curLayerBandHi);
        compute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) {
            compute.setFloatArray("StuckData", StuckClouds.uniformData());
        }

        // Satellite coverage texture on unit 4 (unit 3 belongs to the terrain height field);
        // bound only in real-weather mode.
        compute.setFloat("SatMode", satMode ? 1f : 0f);
        compute.setFloat("RegionHalfBlocks", (float)(DynamicCloudsConfig.get().renderRadiusBlocks() * SAT_OVERSCAN));
        compute.setVec2("SatOrigin", (float) SatelliteTexture.originX(), (float) SatelliteTexture.originZ());
        compute.setInt("SatCoverageTex", 4);
        GlStateManager._activeTexture(GL_TEXTURE4);
        // Binds texture 0 outside satellite mode, so unit 4 never holds an earlier texture during
        // the dispatch.
        GlStateManager._bindTexture(satMode ? SatelliteTexture.texId() : 0);
        // The active unit goes back to 0 after each extra binding, so later texture calls through
        // GlStateManager act on unit 0.
        GlStateManager._activeTexture(GL_TEXTURE0);
        compute.setVec2("TerrainWind", (float) frameWindX, (float) frameWindZ);
        // Terrain interaction for this dispatch.
        DynamicCloudsConfig gcfg = DynamicCloudsConfig.get();
        boolean terrainOn = gcfg.terrainInteraction && TerrainHeightField.texId() >= 0;
        float tStrength = terrainOn ? terrainStrengthFor(lod) : 0f;
        compute.setFloat("TerrainStrength", tStrength);
        if (tStrength > 0f) {
            compute.setVec2("TerrainOrigin", TerrainHeightField.originX(), TerrainHeightField.originZ());
            compute.setFloat("TerrainCell", TerrainHeightField.cell());
            compute.setFloat("TerrainRes", TerrainHeightField.res());
            compute.setFloat("TerrainMargin", gcfg.terrainMargin);
            compute.setInt("TerrainTex", 3);
            GlStateManager._activeTexture(GL_TEXTURE3);
            GlStateManager._bindTexture(TerrainHeightField.texId());
            GlStateManager._activeTexture(GL_TEXTURE0);
        }
        long threads = 0;
        for (int[] band : bands) {
            // Intersect the sub-band with this column at the coarser of the two scales.
            int bandScale = Math.max(band[2], scale);
            // A coarser band scale means fewer voxels across the same column. LOD 0 (scale 1) in a
            // scale-4 band gives 128/4 = 32 voxels of 4 blocks, still 128 blocks wide.
            int gsXZ = Math.max(1, CHUNK_VOX / (bandScale / scale));
            int bandHeight = Math.max(band[1] - band[0], LOCAL_Y);
            // The height in voxels is rounded up to the work-group height. MAX_GRID_Y is a
            // multiple of LOCAL_Y, so the clamp keeps that rounding. A 164-block band gives 164
            // voxels at scale 1, and 82 → 84 at scale 2.
            int gridY = Math.min(ceilTo(ceilDiv(bandHeight, bandScale), LOCAL_Y), MAX_GRID_Y);
            compute.setFloat("Scale", bandScale);
            compute.setIVec3("GridSize", gsXZ, gridY, gsXZ);
            compute.setVec3("GridOrigin", (float) wcx * cws, band[0], (float) wcz * cws);
            // Group counts round up, so edge groups cover up to three voxels past GridSize on each
            // axis.
            compute.dispatch(ceilDiv(gsXZ, LOCAL_X), ceilDiv(gridY, LOCAL_Y), ceilDiv(gsXZ, LOCAL_Z));
            // Counted from the grid size, not the rounded-up group count, when charged against the
            // thread budget.
            threads += (long) gsXZ * gsXZ * gridY;
        }
        if (tStrength > 0f) {
            GlStateManager._activeTexture(GL_TEXTURE3);
            GlStateManager._bindTexture(0);
            GlStateManager._activeTexture(GL_TEXTURE0);
        }
        GL43.glUseProgram(0);
        // Clamped so the copy below never reads past the scratch buffer, which holds exactly
        // SCRATCH_FACES faces.
        int count = Math.min(counter.readFirstUInt(), SCRATCH_FACES);
        CloudChunk ch = new CloudChunk(lod, wcx, wcz);
        // A column that emitted no faces is still stored, with no buffer, so it counts as present
        // and is not requested again.
        if (count > 0) {
            // Copy the emitted faces out of the shared scratch buffer into the chunk's own buffer.
            ch.buffer = new Ssbo(SIDE_BINDING);
            ch.buffer.allocate((long) count * BYTES_PER_FACE, GL_DYNAMIC_DRAW);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, scratch.id());
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, ch.buffer.id());
            GL43.glCopyBufferSubData(GL43.GL_COPY_READ_BUFFER, GL43.GL_COPY_WRITE_BUFFER, 0, 0,
                    (long) count * BYTES_PER_FACE);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, 0);
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, 0);
            ch.faceCount = count;
        }
        // The replaced chunk is freed only after its successor is in the map.
        CloudChunk old = chunks.put(key(lod, wcx, wcz), ch);
        if (old != null) {
            old.close();
        }
        return threads;
    }

    // ======================================================================
    // INTERNALS
    // ======================================================================

    /** Packs one layer's shape config into the LayerData slots ({@link #LAYER_FLOATS} floats). */
    private static void writeLayer(int i, DynamicCloudsConfig.ShapeParams p, float coverage) {
        // Slot layout per layer: 0 base, 1 footprint, 2 coverage, 3 thickness, 4 plumpness, 5
        // detail, 6 ragged base, 7 stretch, 8 gradient, 9 brightness, 10 morphology. The band,
        // reach, fog and shadow code in this class read slots 0, 3, 5, 6 and 9 by these offsets.
        int o = i * LAYER_FLOATS;
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Altitude offset applies only outside realistic mode.
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        curLayerData[o] = clampf(p.base + off, 0f, 20000f);
        curLayerData[o + 1] = p.footprint;
        curLayerData[o + 2] = coverage;
        curLayerData[o + 3] = p.thickness;
        curLayerData[o + 4] = p.plumpness;
        curLayerData[o + 5] = p.detail;
        curLayerData[o + 6] = p.baseRagged;
        curLayerData[o + 7] = p.stretch;
        curLayerData[o + 8] = p.gradient;
        // A brightness of zero or below is taken as 1.
        curLayerData[o + 9] = p.brightness <= 0f ? 1f : p.brightness;
        curLayerData[o + 10] = p.morphology;
        curLayerBaseColor[i * 3] = p.red / 255.0f;
        curLayerBaseColor[i * 3 + 1] = p.green / 255.0f;
        curLayerBaseColor[i * 3 + 2] = p.blue / 255.0f;
        curLayerOpacity[i] = clampf(p.opacity / 255.0f, 0f, 1f);
        // Base 200 with thickness 100 gives a deck height of 250.
        layerDeck[i] = curLayerData[o] + curLayerData[o + 3] * 0.5f; // layer mid-deck height
    }

    /** Snapshot of the layer parameters, bands and satellite state for change detection. */
    private static float[] layerSnapshot(int n) {
        // The size is 1 + n×11 + 12 + 5, so three layers give 51 floats. A changed layer count
        // also changes the length, which Arrays.equals detects.
        float[] s = new float[1 + n * LAYER_FLOATS + MAX_LAYERS * 2 + 5];
        s[0] = n;
        System.arraycopy(curLayerData, 0, s, 1, n * LAYER_FLOATS);
        int o = 1 + n * LAYER_FLOATS;
        // Both band arrays are copied at full MAX_LAYERS length. render resets them to ±9 every
        // frame, so unused slots always compare equal.
        System.arraycopy(curLayerBandLo, 0, s, o, MAX_LAYERS);
        System.arraycopy(curLayerBandHi, 0, s, o + MAX_LAYERS, MAX_LAYERS);
        s[o + MAX_LAYERS * 2] = curRegionScale;
        s[o + MAX_LAYERS * 2 + 1] = cirrusBandLo;
        s[o + MAX_LAYERS * 2 + 2] = cirrusBandHi;
        // The version slot after this one is taken modulo 1,000,000, which stays below 2^24. A
        // float holds every integer below 2^24 exactly, so consecutive versions never round to the
        // same value.
        s[o + MAX_LAYERS * 2 + 3] = satMode ? 1f : 0f;
        // A new satellite texture version triggers a rebuild.
        s[o + MAX_LAYERS * 2 + 4] = satMode ? (SatelliteTexture.version() % 1_000_000) : 0f;
        return s;
    }

    private static void clearChunks() {
        for (CloudChunk ch : chunks.values()) {
            ch.close();
        }
        chunks.clear();
    }

    /**
     * Begins a transition: any previous outgoing field is freed, the current field becomes the
     * outgoing one and fades out while {@link #updateChunks} grows the new one in.
     */
    private static void beginTransition() {
        freeOutgoing();
        lodRebuild = false;
        outgoing.putAll(chunks);
        chunks.clear();
        transitionStartNanos = System.nanoTime();
    }

    private static void freeOutgoing() {
        for (CloudChunk ch : outgoing.values()) {
            ch.close();
        }
        outgoing.clear();
    }

    /** 0→1 smoothstep progress of the current transition, time-based over
     *  {@link DynamicCloudsConfig#transitionSeconds} (at least 0.1 s). */
    private static float transitionGrow() {
        if (outgoing.isEmpty()) {
            return 1f;
        }
        // Durations below 0.1 s are raised to 0.1 s.
        float secs = Math.max(0.1f, DynamicCloudsConfig.get().transitionSeconds);
        float t = (float) ((System.nanoTime() - transitionStartNanos) / 1_000_000_000.0 / secs);
        if (t >= 1f) {
            return 1f;
        }
        // t = 0.25 gives 0.156 and t = 0.5 gives 0.5, with zero slope at both ends.
        return t * t * (3 - 2 * t); // smoothstep
    }

    /** Top-down coverage map: an RGBA8 texture written by the coverage compute and sampled by the shadow overlay. */
    private static void createCoverageTexture() {
        coverageTex = glGenTextures();
        GlStateManager._activeTexture(GL_TEXTURE0);
        int prev = glGetInteger(GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(coverageTex);
        glTexImage2D(
                GL_TEXTURE_2D, 0, GL_RGBA8, COVERAGE_SIZE, COVERAGE_SIZE, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Clamp so the map never repeats outside its span.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(prev);
    }

    /* ---- Cloud shadows: a top-down coverage map of the cloud layers, projected onto the scene
     * along the sun direction by a full-screen pass that reconstructs world positions from depth. ---- */

    /** Coverage-map texel size (blocks). */
    private static final float COVERAGE_TEXEL = 6f;

    /** Whether cloud shadows are drawn: enabled in config, not in satellite mode, and not in rainy stages. */
    private static boolean shadowsActive() {
        if (!DynamicCloudsConfig.get().cloudShadows) {
            return false;
        }
        if (satMode) {
            return false;
        }
        return switch (WeatherController.current()) {
            case ORCAN, STORM, RAIN -> false;
            default -> true;
        };
    }

    /**
     * Rebuilds the top-down coverage map when the camera drifts more than an eighth of the span
     * from the map origin, the layer parameters change, or (with stuck clouds) at most once a
     * second. The map is baked in cloud-local world XZ.
     */
    private static void ensureCoverageMap(Vec3 cameraPos, double[] wind) {
        if (!shadowsActive() || coverageCompute == null || coverageTex < 0) return;
        // 1024 texels × 6 blocks = 6144 = COVERAGE_SPAN. The origin puts the camera at the map
        // center, snapped down to a texel.
        double ccx = cameraPos.x() - wind[0];
        double ccz = cameraPos.z() - wind[1];
        // Texel-snapped origin so the map content doesn't shimmer as it scrolls.
        float wantOx = (float)(Math.floor((ccx - COVERAGE_SPAN * 0.5) / COVERAGE_TEXEL) * COVERAGE_TEXEL);
        float wantOz = (float)(Math.floor((ccz - COVERAGE_SPAN * 0.5) / COVERAGE_TEXEL) * COVERAGE_TEXEL);
        // 768 blocks is an eighth of the span, so between bakes the camera stays at least 2304
        // blocks from every map edge.
        boolean drifted = Math.abs(wantOx - coverageOriginX) > 768f
                || Math.abs(wantOz - coverageOriginZ) > 768f;
        // A reference comparison is enough here. lastParams is replaced by a new array only when
        // the parameters change, and close nulls both to force a bake.
        boolean paramsChanged = coverageParams != lastParams;
        boolean stuckRefresh = StuckClouds.count() > 0
                && System.nanoTime() - lastCoverageNanos > 1_000_000_000L;
        if (coverageParams != null && !drifted && !paramsChanged && !stuckRefresh) return;
        lastCoverageNanos = System.nanoTime();
        coverageOriginX = wantOx;
        coverageOriginZ = wantOz;
        coverageParams = lastParams;

        coverageCompute.bind();
        coverageCompute.setVec2("Origin", coverageOriginX, coverageOriginZ);
        coverageCompute.setFloat("TexelSize", COVERAGE_TEXEL);
        coverageCompute.setFloatArray("LayerData", curLayerData);
        // Only the first four layers are baked into the map.
        coverageCompute.setInt("LayerCount", Math.min(curLayerCount, COVERAGE_MAX_LAYERS));
        coverageCompute.setFloat("RegionScale", curRegionScale);
        coverageCompute.setFloatArray("LayerBandLo", curLayerBandLo);
        coverageCompute.setFloatArray("LayerBandHi", curLayerBandHi);
        coverageCompute.setVec2("WindOffset", (float) frameWindX, (float) frameWindZ);
        coverageCompute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) {
            coverageCompute.setFloatArray("StuckData", StuckClouds.uniformData());
        }
        glBindImageTexture(0, coverageTex, 0, false, 0, GL_WRITE_ONLY, GL_RGBA8);
        // 1024 / 8 = 128 work groups per axis.
        glDispatchCompute(COVERAGE_SIZE / 8, COVERAGE_SIZE / 8, 1);
        // Makes the image writes visible to texture sampling in the shadow overlay.
        glMemoryBarrier(GL_TEXTURE_FETCH_BARRIER_BIT);
        glBindImageTexture(0, 0, 0, false, 0, GL_WRITE_ONLY, GL_RGBA8);
        glUseProgram(0);
    }

    /** Unwraps a chain of texture wrappers (via {@code getRealTexture}) to the real {@link GlTexture}. */
    private static GlTexture asGlTexture(GpuTexture t) {
        // At most four unwrap steps. A wrapper without a public getRealTexture yields null, and
        // callers then skip their pass.
        int i = 0;
        while (t != null && i < 4) {
            if (t instanceof GlTexture gl) {
                return gl;
            }
            try {
                t = (GpuTexture) t.getClass().getMethod("getRealTexture").invoke(t);
                i++;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return t instanceof GlTexture gl ? gl : null;
    }

    /**
     * Full-screen cloud-shadow overlay: reads the scene depth, reconstructs the world position
     * and darkens it where the coverage map, traced along the sun direction, holds cloud.
     * Blended as {@code dst * shadow}; depth state is restored afterwards.
     */
    private static void applyCloudShadows(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!shadowsActive() || shadowApplyShader == null || coverageTex < 0
                || frameProjection == null || frameView == null) return;
        GlTexture glDepth = asGlTexture(Minecraft.getInstance().getMainRenderTarget().getDepthTexture());
        if (glDepth == null) return;
        Vec3 camPos = frameCameraPos;
        if (camPos == null) return;

        // Fade out near sunset and while a transition is still early.
        long time = world != null ? world.getDayTime() : 6000L;
        float sunH = (float) Math.sin((time % 24000L) / 24000.0f * 2.0 * Math.PI);
        // Shadows are at full strength once sin(sun angle) reaches 0.15 and off at 0.03 or below.
        // With no world, the time counts as 6000, where the sine is 1.
        float dayFade = clampf((sunH - 0.03f) / 0.12f, 0f, 1f);
        float grow = transitionGrow();
        // During a cross-fade, shadows stay off until grow passes 0.35 and reach full strength at
        // 0.90.
        float transFade = outgoing.isEmpty() ? 1f : clampf((grow - 0.35f) / 0.55f, 0f, 1f);
        float strength = cfg.cloudShadowStrength * dayFade * transFade;
        int debug = cfg.cloudShadowDebug;
        // Debug views are drawn even at zero strength.
        if (strength <= 0.005f && debug == 0) return; // fully faded and no debug view requested

        Vector3f sun = sunDirection(world, tickDelta);
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();

        int layerCount = Math.min(curLayerCount, COVERAGE_MAX_LAYERS);
        float[] baseY = new float[COVERAGE_MAX_LAYERS];
        float[] midY = new float[COVERAGE_MAX_LAYERS];
        float lowestBase = Float.MAX_VALUE;
        // The lowest base is taken over all layers, not only the four in the map. With no layers
        // it stays Float.MAX_VALUE.
        for (int i = 0; i < curLayerCount; i++) {
            lowestBase = Math.min(lowestBase, curLayerData[i * LAYER_FLOATS]);
        }
        for (int i = 0; i < layerCount; i++) {
            int o = i * LAYER_FLOATS;
            // Layers based above 4500 get an out-of-range base.
            baseY[i] = curLayerData[o] > 4500f ? -1e9f : curLayerData[o];
            // The mid height uses thickness capped at 800, so base 300 with thickness 1200 gives
            // 700.
            midY[i] = curLayerData[o] + Math.min(curLayerData[o + 3], 800f) * 0.5f;
        }

        if (debug > 0) {
            // Debug view draws the overlay unblended.
            GlStateManager._disableBlend();
        } else {
            // Multiplicative blend: shadows can only darken the scene; alpha is kept.
            GlStateManager._enableBlend();
            GlStateManager._blendFuncSeparate(GL_DST_COLOR, GL_ZERO, GL_ZERO, GL_ONE);
        }
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest(); // we read depth as a texture, we don't write it

        shadowApplyShader.bind();
        shadowApplyShader.setInt("DepthSampler", 4);
        shadowApplyShader.setFloat("DepthZeroToOne", DEPTH_ZERO_TO_ONE);
        shadowApplyShader.setInt("CoverageMap", 5);
        shadowApplyShader.setMat4("InvViewProj", invVP);
        shadowApplyShader.setVec3("CameraPos", (float) camPos.x(), (float) camPos.y(), (float) camPos.z());
        shadowApplyShader.setVec2("WindOffset", (float) frameWindX, (float) frameWindZ);
        shadowApplyShader.setVec2("CoverageOrigin", coverageOriginX, coverageOriginZ);
        shadowApplyShader.setFloat("CoverageSpan", COVERAGE_SPAN);
        shadowApplyShader.setVec3("SunDir", sun.x, sun.y, sun.z);
        shadowApplyShader.setFloat("ShadowStrength", strength);
        shadowApplyShader.setFloat("FadeEnd", 2918.4f);
        shadowApplyShader.setInt("LayerCount", layerCount);
        shadowApplyShader.setFloatArray("LayerBaseY", baseY);
        shadowApplyShader.setFloatArray("LayerMidY", midY);
        shadowApplyShader.setFloat("LowestBase", lowestBase);
        shadowApplyShader.setInt("Debug", debug);

        GlStateManager._activeTexture(GL_TEXTURE4); // depth
        GlStateManager._bindTexture(glDepth.glId());
        GlStateManager._activeTexture(GL_TEXTURE5); // coverage
        GlStateManager._bindTexture(coverageTex);
        glBindVertexArray(fogVao);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glBindVertexArray(0);
        // After the shader is unbound the active unit is still 5, so this clears the coverage
        // binding before unit 4's depth binding.
        GlShader.unbind();
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL_TEXTURE4);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL_TEXTURE0);

        // Blend, depth test and depth mask are set to fixed values, not restored to their earlier
        // state.
        GlStateManager._disableBlend();
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    /* ---- Under-deck fog ---- */

    /**
     * Under-deck fog (RAIN / STORM / ORCAN): a post pass off the depth buffer
     * ({@code shadow_apply.vsh} + {@code underdeck_fog.fsh}). Below the cloud deck it starts at
     * three quarters of the render distance; above the deck bottom it starts at the camera.
     */
    private static void applyUnderDeckFog(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.weatherEnabled || !cfg.weatherFog || underDeckFogShader == null
                || frameProjection == null || frameView == null) return;
        float density;          // fog density coefficient
        float dark;             // overcast dimming under the deck
        switch (WeatherController.current()) {
            case ORCAN -> { density = 0.026f; dark = 0.42f; }
            case STORM -> { density = 0.016f; dark = 0.52f; }
            case RAIN  -> { density = 0.011f; dark = 0.62f; }
            default -> { return; }
        }
        // A density setting of zero or below turns the pass off.
        density *= Math.max(0f, cfg.weatherFogDensity);
        if (density <= 0f) return;

        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (cam == null) return;
        float deckBottomRel = (float)(WeatherController.deckBottomY() - cam.blockPosition().getY());
        // A negative value means the camera is above the deck bottom. Below the deck, a 12-chunk
        // render distance starts the fog at 12 × 16 × 0.75 = 144 blocks.
        float fogStart = deckBottomRel < 0f ? 0f : Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f * 0.75f;

        // Dim, slightly cool fog color scaled by daylight and the stage's darkness.
        float day = Math.max(0.12f, sunDirection(world, tickDelta).y * 1.3f + 0.22f);
        float r = 0.55f * day * dark, g = 0.57f * day * dark, b = 0.62f * day * dark;

        GlTexture glDepth = asGlTexture(Minecraft.getInstance().getMainRenderTarget().getDepthTexture());
        if (glDepth == null) return;
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();

        GlStateManager._enableBlend();
        GlStateManager._blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest();
        underDeckFogShader.bind();
        underDeckFogShader.setInt("DepthSampler", 4);
        underDeckFogShader.setFloat("DepthZeroToOne", DEPTH_ZERO_TO_ONE);
        underDeckFogShader.setMat4("InvViewProj", invVP);
        underDeckFogShader.setFloat("DeckBottomRel", deckBottomRel);
        underDeckFogShader.setFloat("FogStartDist", fogStart);
        underDeckFogShader.setVec3("FogColor", r, g, b);
        underDeckFogShader.setFloat("FogDensity", density);
        underDeckFogShader.setFloat("MaxFog", 0.92f);
        GlStateManager._activeTexture(GL_TEXTURE4);
        GlStateManager._bindTexture(glDepth.glId());
        glBindVertexArray(fogVao);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL_TEXTURE0);
        GlStateManager._disableBlend();
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    private static void drawChunks(Matrix4f mvCloud, Matrix4f proj, ClientLevel world,
                                   float tickDelta) {
        Vector3f sun = sunDirection(world, tickDelta);

        // Per-chunk frustum culling against the cloud projection × cloud model-view.
        FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(proj).mul(mvCloud));

        // During a LOD rebuild this is measured from the last stage transition start, so it is
        // usually already 1 and only affects the shadow fade.
        float grow = transitionGrow();
        // stats: {chunks drawn, faces drawn, culled}
        int[] stats = {0, 0, 0};
        // Every pass runs between begin and end. The finally block ends the target and turns face
        // culling back on even if a draw throws.
        VanillaRenderTarget target = new VanillaRenderTarget(Minecraft.getInstance());
        target.begin();
        try {
            if (!shadersActive) {
                // Shadows are applied to the scene before any cloud is drawn, so they darken
                // terrain but not the clouds.
                applyCloudShadows(world, tickDelta);
            }

            if (shadersActive) {
                // No blending when drawing into a shader pack's pass.
                GlStateManager._disableBlend();
            } else {
                GlStateManager._enableBlend();
                GlStateManager._blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            }
            GlStateManager._enableDepthTest();
            GlStateManager._depthFunc(GL_LEQUAL);
            GlStateManager._depthMask(true);
            GlStateManager._disableCull();           // either face of a voxel can be visible

            computeCloudColors(world, tickDelta);
            shader.bind();
            shader.setMat4("ProjMat", proj);
            shader.setVec3("SunDir", sun.x, sun.y, sun.z);
            shader.setInt("LayerCount", curLayerCount);
            shader.setFloatArray("LayerDeck", layerDeck);
            shader.setFloatArray("LayerSun", layerSun);
            shader.setFloatArray("LayerAmbient", layerAmbient);
            shader.setFloatArray("LayerOpacity", layerOpacity);
            shader.setMat4("ModelViewMat", mvCloud);
            shader.setVec3("WindOffset", (float) frameWindX, 0f, (float) frameWindZ);

            // Terrain interaction uniforms for the draw shader.
            DynamicCloudsConfig dcfg = DynamicCloudsConfig.get();
            drawTerrain = dcfg.terrainInteraction && TerrainHeightField.texId() >= 0;
            if (drawTerrain) {
                shader.setVec3("TerrainOrigin", TerrainHeightField.originX(), 0f, TerrainHeightField.originZ());
                shader.setFloat("TerrainCell", TerrainHeightField.cell());
                shader.setFloat("TerrainRes", TerrainHeightField.res());
                shader.setFloat("TerrainMargin", dcfg.terrainMargin);
                shader.setFloat("TerrainMaxPush", Math.max(1.0f, dcfg.terrainMaxPush));
                shader.setInt("StuckCount", StuckClouds.count());
                if (StuckClouds.count() > 0) {
                    shader.setFloatArray("StuckData", StuckClouds.uniformData());
                }
                shader.setInt("TerrainTex", 3);
                GlStateManager._activeTexture(GL_TEXTURE3);
                GlStateManager._bindTexture(TerrainHeightField.texId());
                GlStateManager._activeTexture(GL_TEXTURE0);
            }

            /* During a LOD rebuild the old field is drawn complete while the new one builds;
             * otherwise the outgoing field fades out as the new one grows in. */
            if (lodRebuild) {
                // The new field is not drawn at all until the rebuild finishes; the frozen one
                // shows at full opacity.
                drawField(outgoing.values(), 1f, frustum, stats);
            } else {
                if (!outgoing.isEmpty()) {
                    // The outgoing field fades at 1 - grow while the new field grows. drawField
                    // skips either one once its factor is at or below 0.001.
                    drawField(outgoing.values(), 1f - grow, frustum, stats);
                }
                drawField(chunks.values(), grow, frustum, stats);
            }
            if (drawTerrain) {
                GlStateManager._activeTexture(GL_TEXTURE3);
                GlStateManager._bindTexture(0);
                GlStateManager._activeTexture(GL_TEXTURE0);
                drawTerrain = false;
            }
            GlShader.unbind();

            // Cirrus: the high-altitude 2D plane, cloud-local.
            if (cirrusActive && highCloudShader != null) {
                drawCirrusPlane(proj, mvCloud);
                // drawCirrusPlane leaves depth testing on, and the depth func is reset here as
                // well.
                GlStateManager._depthFunc(GL_LEQUAL);
            }

            if (!shadersActive) {
                applyUnderDeckFog(world, tickDelta);
            }

            // In-cloud / weather fog — one full-screen overlay.
            if (fogShader != null && fogAlpha > 0.01f) {
                GlStateManager._enableBlend();
                GlStateManager._blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
                        GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                fogShader.setVec4("FogColor", fogR, fogG, fogB, fogAlpha);
                glBindVertexArray(fogVao);
                glDrawArrays(GL_TRIANGLES, 0, 3);
                glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend();
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }

            // Lightning flash — an additive full-screen overlay, skipped when above the clouds.
            float flash = LightningController.flash();
            if (fogShader != null && flash > 0.01f && !WeatherController.cameraAboveClouds()) {
                GlStateManager._enableBlend();
                // Additive color, destination alpha kept.
                GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                // Adds flash × 0.7 to each channel, so a full flash adds 0.7.
                float k = flash * 0.70f;
                fogShader.setVec4("FogColor", k, k, k, 1f);
                glBindVertexArray(fogVao);
                glDrawArrays(GL_TRIANGLES, 0, 3);
                glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend();
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }
        } finally {
            GlStateManager._enableCull();
            GlStateManager._disableBlend();
            target.end();
        }

        // Once the outgoing field has faded all the way out, free it.
        if (!lodRebuild && grow >= 1.0f) {
            // Runs after drawing; on this frame the outgoing factor 1 - grow was already 0 and was
            // skipped.
            freeOutgoing();
        }

        // Throttled stats log.
        if (logThrottle++ % 200 == 0) {
            // The counter starts at 0, so the first frame logs and then every 200th.
            DynamicClouds.LOGGER.info(
                    "[Dynamic Clouds] {} chunks / {} faces drawn ({} culled) | reach={}{}",
                    stats[0],
                    stats[1],
                    stats[2],
                    (int) frameOurDist,
                    frameDynActive ? " (dynamic)" : "");
        }
    }

    /** Draws one field's chunks at grow factor {@code grow} (1.0 = fully grown), coarse LODs
     *  first, with per-chunk frustum culling. */
    private static void drawField(Collection<CloudChunk> field, float grow,
                                  FrustumIntersection frustum, int[] stats) {
        if (grow <= 0.001f) {
            return;
        }
        shader.setFloat("GrowFactor", grow);
        // Coarse first, fine on top.
        List<CloudChunk> ordered = new ArrayList<>(field);
        // Highest LOD first. Where rings overlap, the finer copy is drawn last and wins under
        // LEQUAL.
        ordered.sort(Comparator.comparingInt((CloudChunk c) -> c.lod).reversed());
        for (CloudChunk ch : ordered) {
            // Columns that emitted no faces stay in the field but have no buffer to bind.
            if (!ch.hasGeometry()) {
                continue;
            }
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            float minX = (float) ch.cx * cws;
            float minZ = (float) ch.cz * cws;
            // The cull box spans the whole column in XZ and the shared band height in Y, in the
            // cloud-local space the frustum was built for.
            if (frustum != null
                    && !frustum.testAab(
                            minX, cullYMin, minZ, minX + cws, cullYMax, minZ + cws)) {
                stats[2]++;
                continue;
            }
            ch.buffer.bindBase();
            shader.setFloat("TerrainStrength", drawTerrain ? terrainStrengthFor(ch.lod) : 0f);
            mesh.drawInstanced(ch.faceCount);
            stats[0]++;
            stats[1] += ch.faceCount;
        }
    }

    /** Hash of the terrain origin, wind cell and stuck-cloud state the chunks were last invalidated for. */
    private static long lastTerrainKey = Long.MIN_VALUE;

    /** Marks terrain-sampling chunks overlapping the terrain heightmap as stale when the
     *  heightmap origin, the wind cell or the stuck clouds change. */
    private static void invalidateTerrainChunks() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.terrainInteraction || TerrainHeightField.texId() < 0) {
            return;
        }
        // Wind drift enters quantized to 32-block cells, so drift re-invalidates at most once per
        // 32 blocks on each axis. Any input change that hashes to the same key is skipped.
        long key = ((long) TerrainHeightField.originX() * 73856093L)
                ^ ((long) TerrainHeightField.originZ() * 19349663L)
                ^ ((long) Math.floor(frameWindX / 32.0) * 83492791L)
                ^ ((long) Math.floor(frameWindZ / 32.0) * 2654435761L)
                ^ (StuckClouds.meshKey() * 1442695040888963407L);
        if (key == lastTerrainKey) {
            return;
        }
        lastTerrainKey = key;
        float ox = TerrainHeightField.originX();
        float oz = TerrainHeightField.originZ();
        float span = TerrainHeightField.cell() * TerrainHeightField.res();
        for (CloudChunk ch : chunks.values()) {
            // Only LOD 0 and 1 sample terrain, and only with a positive terrainStrength.
            if (terrainStrengthFor(ch.lod) <= 0f) {
                continue;
            }
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            // Chunk boxes are cloud-local, so adding the drift gives world XZ for the test against
            // the heightmap square.
            double x0 = ch.cx * (double) cws + frameWindX;
            double x1 = x0 + cws;
            double z0 = ch.cz * (double) cws + frameWindZ;
            double z1 = z0 + cws;
            if (x1 <= ox || x0 >= ox + span || z1 <= oz || z0 >= oz + span) {
                continue;
            }
            ch.stale = true;
        }
    }

    /** Per-LOD terrain-interaction strength: full at LOD 0, half at LOD 1, off beyond. */
    private static float terrainStrengthFor(int lod) {
        float s = DynamicCloudsConfig.get().terrainStrength;
        return switch (lod) {
            case 0 -> s;
            case 1 -> s * 0.5f;
            default -> 0f; // coarser chunks never take the interaction branch
        };
    }

    /** Stores the cirrus layer params for the high-cloud draw. */
    private static void captureCirrus(DynamicCloudsConfig.ShapeParams p, float coverage, int layerIdx) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        cirrusActive = true;
        cirrusBase = clampf(p.base + off, 0f, 20000f);
        cirrusFootprint = Math.max(1f, p.footprint);
        cirrusCoverage = coverage;
        cirrusStretch = Math.max(1f, p.stretch);
        cirrusBright = p.brightness <= 0f ? 1f : p.brightness;
        // The seed is the source layer index × 17, so index 2 gives 34.
        cirrusSeed = layerIdx * 17f;
        cirrusBaseColor[0] = p.red / 255.0f;
        cirrusBaseColor[1] = p.green / 255.0f;
        cirrusBaseColor[2] = p.blue / 255.0f;
        cirrusOpacity = clampf(p.opacity / 255.0f, 0f, 1f);
    }

    /**
     * High-cloud (cirrus) plane (see {@code highcloud.vsh}/{@code highcloud.fsh}), drawn with
     * the same projection and model-view as the volume clouds, fading out toward the reach.
     */
    private static void drawCirrusPlane(Matrix4f proj, Matrix4f mvCloud) {
        GlStateManager._enableBlend();
        GlStateManager._blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL_LEQUAL);
        // Cirrus writes no depth, so it never hides anything drawn after it.
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        highCloudShader.bind();
        highCloudShader.setMat4("ProjMat", proj);
        highCloudShader.setMat4("ModelViewMat", mvCloud);
        highCloudShader.setVec2("CamCenter", (float) frameCloudCamX, (float) frameCloudCamZ);
        highCloudShader.setFloat("CirrusY", cirrusBase);
        highCloudShader.setFloat("Radius", (float) frameOurDist);
        highCloudShader.setFloat("Footprint", cirrusFootprint);
        highCloudShader.setFloat("Coverage", cirrusCoverage);
        highCloudShader.setFloat("Stretch", cirrusStretch);
        highCloudShader.setFloat("Seed", cirrusSeed);
        highCloudShader.setFloat("Brightness", cirrusBright);
        highCloudShader.setFloat("Opacity", cirrusOpacity);
        highCloudShader.setVec3("SunColor", cirrusSun[0], cirrusSun[1], cirrusSun[2]);
        highCloudShader.setVec3("AmbientColor", cirrusAmbient[0], cirrusAmbient[1], cirrusAmbient[2]);
        // Fades from 42% to 90% of the reach; a 3000-block reach fades from 1260 to 2700.
        highCloudShader.setFloat("FadeStart", (float)(frameOurDist * 0.42));
        highCloudShader.setFloat("FadeEnd", (float)(frameOurDist * 0.90));
        // Same region kill-switch and band as the volume layers.
        highCloudShader.setFloat("RegionScale", curRegionScale);
        highCloudShader.setFloat("CirrusBandLo", cirrusBandLo);
        highCloudShader.setFloat("CirrusBandHi", cirrusBandHi);
        glBindVertexArray(fogVao);           // 6 verts generated in highcloud.vsh
        glDrawArrays(GL_TRIANGLES, 0, 6);
        glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._disableBlend();
        GlStateManager._depthMask(true);
    }

    /** Lazily creates all shaders, buffers and textures; a failure disables the renderer until {@link #close}. */
    private static boolean ensureLoaded() {
        // A non-null draw shader means loading already succeeded.
        if (shader != null) return true;
        if (failed) return false;
        try {
            Minecraft client = Minecraft.getInstance();
            shader = new GlShader(
                    client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_draw.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_draw.fsh"));
            shader.bindStorageBlock("SideInfoBuffer", SIDE_BINDING);
            mesh = InstanceableMesh.quad();
            compute = new ComputeShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_compute.comp"), Map.of());
            scratch = new Ssbo(SIDE_BINDING);
            // 3,000,000 faces × 32 bytes = 96,000,000 bytes of scratch, allocated once and reused
            // by every generation.
            scratch.allocate((long) SCRATCH_FACES * BYTES_PER_FACE, GL_DYNAMIC_DRAW);
            counter = new Ssbo(COUNTER_BINDING);
            // Full-screen fog overlay; drawn with an empty VAO.
            fogShader = new GlShader(
                    client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/fog_overlay.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/fog_overlay.fsh"));
            fogVao = glGenVertexArrays();
            highCloudShader = new GlShader(
                    client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/highcloud.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/highcloud.fsh"));
            // Cloud shadows: top-down coverage map + its compute + the full-screen overlay.
            createCoverageTexture();
            coverageCompute = new ComputeShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_coverage.comp"), Map.of());
            shadowApplyShader = new GlShader(
                    client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.fsh"));
            // Under-deck fog shares shadow_apply.vsh.
            underDeckFogShader = new GlShader(
                    client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/underdeck_fog.fsh"));
            DynamicClouds.LOGGER.info("[Dynamic Clouds] voxel renderer loaded OK (draw={}, compute={})",
                    shader.glId(), compute.glId());
            return true;
        } catch (Exception e) {
            // Objects created before the failure stay assigned. render checks failed before
            // calling here, so they are not used; close releases them and clears the flag.
            failed = true;
            DynamicClouds.LOGGER.error(
                    "[Dynamic Clouds] voxel renderer init FAILED (GL 4.3 / compute shader unsupported?)", e);
            return false;
        }
    }

    /**
     * Frees both fields and every GL object and clears the failure flag, so the next render
     * reloads. Wind drift and the satellite anchor are kept.
     */
    public static void close() {
        clearChunks();
        freeOutgoing();
        lodRebuild = false;
        dynDistCur = -1;
        lastStage = null;
        if (shader != null) {
            shader.close();
            shader = null;
        }
        if (compute != null) {
            compute.close();
            compute = null;
        }
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        if (scratch != null) {
            scratch.close();
            scratch = null;
        }
        if (counter != null) {
            counter.close();
            counter = null;
        }
        if (fogShader != null) {
            fogShader.close();
            fogShader = null;
        }
        if (highCloudShader != null) {
            highCloudShader.close();
            highCloudShader = null;
        }
        if (fogVao >= 0) {
            glDeleteVertexArrays(fogVao);
            fogVao = -1;
        }
        if (coverageTex >= 0) {
            glDeleteTextures(coverageTex);
            coverageTex = -1;
        }
        if (coverageCompute != null) {
            coverageCompute.close();
            coverageCompute = null;
        }
        if (shadowApplyShader != null) {
            shadowApplyShader.close();
            shadowApplyShader = null;
        }
        if (underDeckFogShader != null) {
            underDeckFogShader.close();
            underDeckFogShader = null;
        }
        failed = false; // allow re-init
        // Null snapshots force both a field rebuild and a coverage-map bake after reload.
        lastParams = null;
        coverageParams = null;
    }

    private static void computeCloudColors(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        long time = world != null ? world.getDayTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000.0f;
        float sunHeight = (float) Math.sin(dayFrac * 2.0 * Math.PI);
        // The phase index is the day number mod 8: day 0 gives 1.0 and day 4 gives 0.0.
        float moon = MOON_PHASE_BRIGHTNESS[(int) ((time / 24000L) % 8)];
        // nightBrightness 0.5 gives a floor of 0.5 at phase brightness 1 and 0.075 at phase
        // brightness 0.
        float nightFloor = cfg.nightBrightness * (0.15f + 0.85f * moon);
        // Brightness is full once sin(sun) reaches 0.15 and falls to the night floor below that.
        // nightness is its complement, reaching 1 once the sine is at or below -0.2.
        float dayB = clampf((sunHeight + 0.2f) / 0.35f, nightFloor, 1.0f);
        float nightness = 1.0f - clampf((sunHeight + 0.2f) / 0.35f, 0.0f, 1.0f);
        // Dusk tint near the horizon, suppressed under rainy stages unless the camera is above the clouds.
        boolean sunReaches = !isRainyStage() || WeatherController.cameraAboveClouds();
        // warm is 1 with the sun on the horizon and 0 once |sin| reaches 0.30.
        float warm = sunReaches ? clampf(1.0f - Math.abs(sunHeight) / 0.30f, 0.0f, 1.0f) * cfg.duskTintStrength : 0.0f;
        float dr = cfg.duskRed / 255.0f;
        float dg = cfg.duskGreen / 255.0f;
        float db = cfg.duskBlue / 255.0f;

        // The white base gives the generic cloudSun/cloudAmbient pair.
        applyColorModel(1f, 1f, 1f, dr, dg, db, warm, dayB, nightness, cloudSun, cloudAmbient, 0);
        for (int i = 0; i < curLayerCount; i++) {
            applyColorModel(
                    curLayerBaseColor[i * 3],
                    curLayerBaseColor[i * 3 + 1],
                    curLayerBaseColor[i * 3 + 2],
                    dr,
                    dg,
                    db,
                    warm,
                    dayB,
                    nightness,
                    layerSun,
                    layerAmbient,
                    i * 3);
            layerOpacity[i] = curLayerOpacity[i];
        }
        // Cirrus colors are computed every frame, even when no cirrus layer is active.
        applyColorModel(
                cirrusBaseColor[0],
                cirrusBaseColor[1],
                cirrusBaseColor[2],
                dr,
                dg,
                db,
                warm,
                dayB,
                nightness,
                cirrusSun,
                cirrusAmbient,
                0);
    }

    /** sun = lerp(base, dusk, warmth) × day factor, red and green dimmed further at night;
     *  ambient = sun × shade. */
    private static void applyColorModel(float br, float bg, float bb, float dr, float dg, float db,
                                        float warm, float dayB, float nightness,
                                        float[] outSun, float[] outAmbient, int o) {
        float sr = mixf(br, dr, warm) * dayB;
        float sg = mixf(bg, dg, warm) * dayB;
        float sb = mixf(bb, db, warm) * dayB;
        // Shift toward blue at night.
        sr *= mixf(1f, 0.78f, nightness);
        sg *= mixf(1f, 0.86f, nightness);
        // Blue is never scaled by nightness; at full night red keeps 78% and green 86%.
        outSun[o] = sr;
        outSun[o + 1] = sg;
        outSun[o + 2] = sb;
        outAmbient[o] = sr * 0.62f; // cooler shadow side
        outAmbient[o + 1] = sg * 0.66f;
        outAmbient[o + 2] = sb * 0.74f;
    }

    /** True under the rainy stages (RAIN / STORM / ORCAN) while weather is enabled. */
    private static boolean isRainyStage() {
        if (!DynamicCloudsConfig.get().weatherEnabled) {
            return false;
        }
        WeatherState s = WeatherController.current();
        return s == WeatherState.RAIN || s == WeatherState.STORM || s == WeatherState.ORCAN;
    }

    private static float clampf(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float mixf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Sun direction from the time of day; elevation is clamped above the horizon. */
    private static Vector3f sunDirection(ClientLevel world, float tickDelta) {
        long time = world != null ? world.getDayTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000.0f;
        float ang = dayFrac * (float) (2.0 * Math.PI);
        // y is floored at 0.15 before normalizing, with a fixed 0.35 z tilt. At time 6000 the
        // vector is (0, 1, 0.35) normalized, with y ≈ 0.944.
        return new Vector3f((float) Math.cos(ang), (float) Math.max(0.15, Math.sin(ang)), 0.35f).normalize();
    }

    // --- Chunk table keying ---
    // lod (bits 60-63) | worldCX (30 bits) | worldCZ (30 bits).
    private static long key(int lod, int cx, int cz) {
        // Packs lod into bits 60–63 and each chunk coordinate as a 30-bit two's complement field,
        // so negative coordinates stay distinct: cx = -1 is stored as 0x3FFFFFFF. Keys stay unique
        // only while lod < 16 and both coordinates lie within ±2^29.
        return ((long) (lod & 0xF) << 60)
                | ((long) (cx & 0x3FFFFFFF) << 30)
                | (cz & 0x3FFFFFFFL);
    }

    /**
     * Positive operands only: ceilDiv(164, 4) = 41, and ceilTo(82, 4) = 84.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    private static int ceilTo(int v, int mult) {
        return ((v + mult - 1) / mult) * mult;
    }
}
