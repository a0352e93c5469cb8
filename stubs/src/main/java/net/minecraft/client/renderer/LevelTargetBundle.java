// Stand-in for Minecraft's LevelTargetBundle: the frame graph's handles to the level's render targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

public class LevelTargetBundle {
    /**
     * Only the main target here.
     */
    public ResourceHandle<RenderTarget> main;
}
