// Stand-in for Blaze3D's FrameGraphBuilder: passes run in the order they were added.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.LoggerFactory;

public class FrameGraphBuilder {
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    private final List<FramePass> passes = new ArrayList<>();

    public <T> ResourceHandle<T> importExternal(String name, T resource) {
        return () -> resource;
    }

    public FramePass addPass(String name) {
        // Logs each pass name the first time it is added, which Blaze3D does not do.
        if (SEEN.add(name)) {
            LoggerFactory.getLogger("FrameGraph").info("Frame pass added: {}", name);
        }
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    /**
     * Runs every pass in the order added and ignores the allocator; Blaze3D's builder orders
     * passes by their resources and drops passes whose output nothing uses.
     */
    public void execute(GraphicsResourceAllocator allocator) {
        for (FramePass pass : passes) {
            pass.task.run();
        }
    }
}
