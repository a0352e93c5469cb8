// Stand-in for Blaze3d's RenderPipeline: only a name, GuiGraphics paints with Java2D.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
