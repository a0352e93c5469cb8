// Stand-in for Blaze3D's FramePass: a named step of the frame graph.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

public final class FramePass {
    final String name;
    Runnable task = () -> {};

    FramePass(String name) {
        this.name = name;
    }

    /**
     * Hands back the same handle and records nothing, while Blaze3D records the dependency and
     * returns a new handle, so passes here get no ordering from resources.
     */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        return handle;
    }

    public void executes(Runnable task) {
        this.task = task;
    }
}
