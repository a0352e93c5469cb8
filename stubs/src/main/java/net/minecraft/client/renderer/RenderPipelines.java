// Stand-in for Minecraft's RenderPipelines: the pipeline GUI blits name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Only this pipeline exists here.
     */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("pipeline/gui_textured");

    private RenderPipelines() {
    }
}
