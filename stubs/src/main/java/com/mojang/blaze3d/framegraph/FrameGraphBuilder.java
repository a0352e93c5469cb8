// Stand-in for Blaze3D's FrameGraphBuilder: passes run in the order they were added.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public <T> ResourceHandle<T> importExternal(String name, T resource) {
        return () -> resource;
    }

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    public void execute(GraphicsResourceAllocator allocator) {
        for (FramePass pass : passes) {
            pass.task.run();
        }
    }
}
