package mobius.dyclouds.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cloud-pass entry points: the camera capture (renderLevel HEAD) and the addCloudsPass hook
 * that cancels the vanilla clouds and inserts our own cloud frame-graph pass while enabled.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRendererCloudMixin {

    @Shadow private ClientLevel level;
    @Shadow private LevelTargetBundle targets;

    /** Capture the matrices each frame, before any pass runs. */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void dynamicclouds$captureProjection(GraphicsResourceAllocator allocator, DeltaTracker tickCounter,
                                                 boolean renderBlockOutline, Camera camera,
                                                 Matrix4f positionMatrix, Matrix4f projectionFinalMatrix,
                                                 Matrix4f projectionOnlyMatrix,
                                                 GpuBufferSlice fogBuffer, Vector4f fogColor, boolean renderSky,
                                                 CallbackInfo ci) {
        if (!DynamicCloudsConfig.get().enabled) return;
        // At renderLevel HEAD, before the frame graph runs, so the cloud pass reads this frame's
        // matrices.
        VoxelCloudRenderer.captureProjection(projectionFinalMatrix);
        VoxelCloudRenderer.captureProjectionPure(projectionOnlyMatrix);
        VoxelCloudRenderer.captureView(positionMatrix);
    }

    /** Own the cloud pass entirely; the vanilla pass is cancelled. */
    @Inject(method = "addCloudsPass(Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;Lnet/minecraft/client/CloudStatus;Lnet/minecraft/world/phys/Vec3;JFIF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void dynamicclouds$suppressVanillaClouds(FrameGraphBuilder frameGraphBuilder,
                                                     CloudStatus mode,
                                                     Vec3 cameraPos, long ticks,
                                                     float tickDelta, int color, float cloudHeight,
                                                     CallbackInfo ci) {
        // With require = 0 a missing target is skipped without error, and the vanilla clouds stay.
        dynamicclouds$replaceClouds(frameGraphBuilder, cameraPos, tickDelta, ci);
    }

    private void dynamicclouds$replaceClouds(FrameGraphBuilder frameGraphBuilder,
                                             Vec3 cameraPos, float tickDelta,
                                             CallbackInfo ci) {
        // When disabled, the callback is not cancelled and the vanilla clouds render as usual.
        if (!DynamicCloudsConfig.get().enabled) return;
        // Cancel unconditionally: even on a frame we skip drawing, the vanilla layer stays off.
        ci.cancel();
        // Build the per-frame state, then register our cloud pass if it wants to draw.
        VoxelCloudRenderer.captureFrame(cameraPos, level, tickDelta);
        // Without this pass nothing draws clouds this frame.
        if (VoxelCloudRenderer.wantsCloudsPassDraw()) {
            FramePass pass = frameGraphBuilder.addPass("dynamic_clouds");
            // Reassigning targets.main to the returned handle makes later passes that use the main
            // target run after this one.
            targets.main = pass.readsAndWrites(targets.main);
            // Runs when the graph executes, after captureFrame has set up this frame's state.
            pass.executes(VoxelCloudRenderer::renderFromEvent);
        }
    }
}
