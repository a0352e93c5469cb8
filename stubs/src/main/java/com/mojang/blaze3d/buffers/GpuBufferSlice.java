// Stand-in for Blaze3D's GpuBufferSlice: only passed through renderLevel (the fog uniforms are not used here).
package com.mojang.blaze3d.buffers;

/**
 * Empty here, while Blaze3D's slice carries a buffer with an offset and a length.
 */
public final class GpuBufferSlice {
}
