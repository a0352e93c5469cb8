/*
 * Looks up the Iris API once, when the class loads. If the class or its methods are missing, api
 * stays null and every call becomes a no-op. The two queries invoke the looked-up methods.
 * bindFramebuffer reuses one framebuffer, created on first use, and reattaches the main target's
 * textures each time.
 */
package mobius.dyclouds.compat;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

/**
 * Iris, reached by reflection through its public API; it is no build dependency. Without Iris
 * both answers are false and nothing is bound.
 */
public final class IrisCompat {

    private static final IrisCompat INSTANCE = new IrisCompat();

    private final Object api;
    private final Method shaderPackInUse;
    private final Method renderingShadowPass;
    /** Framebuffer over the main target's textures, drawn into while a shader pack is in use. */
    private int fbo;

    private IrisCompat() {
        Object a = null;
        Method inUse = null;
        Method shadow = null;
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            a = c.getMethod("getInstance").invoke(null);
            inUse = c.getMethod("isShaderPackInUse");
            shadow = c.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | LinkageError e) {
            a = null;
        }
        api = a;
        shaderPackInUse = inUse;
        renderingShadowPass = shadow;
    }

    public static IrisCompat instance() {
        return INSTANCE;
    }

    public boolean isShadersEnabled() {
        return ask(shaderPackInUse);
    }

    public boolean isRenderingShadowPass() {
        return ask(renderingShadowPass);
    }

    private boolean ask(Method m) {
        if (api == null) {
            return false;
        }
        try {
            return (boolean) m.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Binds the main target's colour and depth, which the shader pack's pipeline reads back. */
    public void bindFramebuffer() {
        if (api == null) {
            return;
        }
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (fbo == 0) {
            // Created on the first bind only and reused afterwards.
            fbo = GL30.glGenFramebuffers();
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        // Attachments are set again on every call, so the framebuffer always points at the main
        // target's current textures.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D,
                ((GlTexture) target.getColorTexture()).glId(), 0);
        // When the main target has no depth, texture 0 detaches the depth attachment.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D,
                target.useDepth ? ((GlTexture) target.getDepthTexture()).glId() : 0, 0);
    }
}
