// Stand-in for Blaze3D's ResourceHandle: a frame-graph resource.
package com.mojang.blaze3d.resource;

public interface ResourceHandle<T> {
    T get();
}
