// Stand-in for Blaze3D's RenderSystem: render thread, device and model-view matrix.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static Thread renderThread;
    private static GpuDevice device;
    private static final Matrix4f modelViewMatrix = new Matrix4f();

    private RenderSystem() {}

    /** Called by the window once its context is current on this thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
        device = new GpuDevice();
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static GpuDevice getDevice() { return device; }

    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
}
