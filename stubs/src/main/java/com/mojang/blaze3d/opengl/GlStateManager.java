// Stand-in for Blaze3D's GlStateManager: the raw GL state calls, straight to the context.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL43;

/**
 * Every call goes straight to GL, unlike Blaze3D's GlStateManager, which caches blend, depth, cull
 * and texture state and skips calls that change nothing. So raw GL calls made elsewhere stay
 * consistent with these calls here, while in the game they can leave that cache stale.
 */
public final class GlStateManager {
    private GlStateManager() {}

    public static void _activeTexture(int unit) { GL43.glActiveTexture(unit); }
    public static void _bindTexture(int tex) { GL43.glBindTexture(GL43.GL_TEXTURE_2D, tex); }
    public static void _enableBlend() { GL43.glEnable(GL43.GL_BLEND); }
    public static void _disableBlend() { GL43.glDisable(GL43.GL_BLEND); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcA, int dstA) {
        GL43.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
    }
    public static void _enableDepthTest() { GL43.glEnable(GL43.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL43.glDisable(GL43.GL_DEPTH_TEST); }
    public static void _depthFunc(int func) { GL43.glDepthFunc(func); }
    public static void _depthMask(boolean mask) { GL43.glDepthMask(mask); }
    public static void _enableCull() { GL43.glEnable(GL43.GL_CULL_FACE); }
    public static void _disableCull() { GL43.glDisable(GL43.GL_CULL_FACE); }
}
