// Stand-in for Blaze3D's RenderPass: while open, draws go to its target's framebuffer.
package com.mojang.blaze3d.systems;

public class RenderPass implements AutoCloseable {
    private final CommandEncoder encoder;

    RenderPass(CommandEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void close() {
        encoder.inRenderPass = false;
    }
}
