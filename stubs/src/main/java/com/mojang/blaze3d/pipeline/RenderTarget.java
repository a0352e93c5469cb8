// Stand-in for Blaze3D's RenderTarget: colour (RGBA8) and optional depth (32F) textures with views.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.lwjgl.opengl.GL43;

public class RenderTarget {
    public final int width, height;
    public final boolean useDepth;
    private final GlTexture colorTexture, depthTexture;
    private final GpuTextureView colorView, depthView;

    /**
     * Sizes stay fixed here; the game's target can be resized, which rebuilds both textures.
     */
    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
        colorTexture = new GlTexture(label + " / Color", width, height, GL43.GL_RGBA8, GL43.GL_RGBA, GL43.GL_UNSIGNED_BYTE);
        colorView = new GpuTextureView(colorTexture);
        depthTexture = useDepth ? new GlTexture(label + " / Depth", width, height,
                GL43.GL_DEPTH_COMPONENT32F, GL43.GL_DEPTH_COMPONENT, GL43.GL_FLOAT) : null;
        depthView = useDepth ? new GpuTextureView(depthTexture) : null;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getColorTextureView() { return colorView; }
    public GpuTextureView getDepthTextureView() { return depthView; }
}
