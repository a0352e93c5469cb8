// Stand-in for Blaze3D's GlTexture: a GL texture, with the framebuffers it is drawn through.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import java.util.HashMap;
import java.util.Map;
import org.lwjgl.opengl.GL43;

public class GlTexture extends GpuTexture {
    private final int id;
    private final Map<GpuTexture, Integer> fbos = new HashMap<>();

    public GlTexture(String label, int width, int height, int internalFormat, int format, int type) {
        super(label, width, height);
        id = GL43.glGenTextures();
        GL43.glBindTexture(GL43.GL_TEXTURE_2D, id);
        GL43.glTexImage2D(GL43.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MIN_FILTER, GL43.GL_NEAREST);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MAG_FILTER, GL43.GL_NEAREST);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_S, GL43.GL_CLAMP_TO_EDGE);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_T, GL43.GL_CLAMP_TO_EDGE);
        GL43.glBindTexture(GL43.GL_TEXTURE_2D, 0);
    }

    public int glId() { return id; }

    /** The framebuffer with this texture as colour and {@code depth} (or none) as depth attachment. */
    public int getFbo(GpuTexture depth) {
        return fbos.computeIfAbsent(depth, d -> {
            int fbo = GL43.glGenFramebuffers();
            GL43.glBindFramebuffer(GL43.GL_FRAMEBUFFER, fbo);
            GL43.glFramebufferTexture2D(GL43.GL_FRAMEBUFFER, GL43.GL_COLOR_ATTACHMENT0, GL43.GL_TEXTURE_2D, id, 0);
            if (d != null) {
                GL43.glFramebufferTexture2D(GL43.GL_FRAMEBUFFER, GL43.GL_DEPTH_ATTACHMENT, GL43.GL_TEXTURE_2D,
                        ((GlTexture) d).glId(), 0);
            }
            if (GL43.glCheckFramebufferStatus(GL43.GL_FRAMEBUFFER) != GL43.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete framebuffer for " + getLabel());
            }
            return fbo;
        });
    }

    @Override
    public void close() {
        fbos.values().forEach(GL43::glDeleteFramebuffers);
        fbos.clear();
        GL43.glDeleteTextures(id);
    }
}
