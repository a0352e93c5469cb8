// Stand-in for Blaze3D's CommandEncoder: opens render passes, one at a time, as the game does.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;
import org.lwjgl.opengl.GL43;

public class CommandEncoder {
    boolean inRenderPass;

    /** Binds the framebuffer of colour + depth and clears what the optionals give. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        if (inRenderPass) {
            throw new IllegalStateException("Close the existing render pass before creating a new one! (" + label.get() + ")");
        }
        // Unlike the game's encoder, nothing here checks that the textures are open or made for
        // use as attachments.
        inRenderPass = true;
        GlTexture tex = (GlTexture) color.texture();
        GL43.glBindFramebuffer(GL43.GL_FRAMEBUFFER, tex.getFbo(depth == null ? null : depth.texture()));
        GL43.glViewport(0, 0, tex.getWidth(0), tex.getHeight(0));
        int mask = 0;
        if (clearColor.isPresent()) {
            int argb = clearColor.getAsInt();
            GL43.glClearColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
            mask |= GL43.GL_COLOR_BUFFER_BIT;
        }
        if (depth != null && clearDepth.isPresent()) {
            GL43.glDepthMask(true);
            GL43.glClearDepth(clearDepth.getAsDouble());
            mask |= GL43.GL_DEPTH_BUFFER_BIT;
        }
        if (mask != 0) {
            GL43.glClear(mask);
        }
        return new RenderPass(this);
    }
}
