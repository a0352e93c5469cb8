// Stand-in for Blaze3D's GraphicsResourceAllocator: the frame graph here allocates nothing transient.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};
}
