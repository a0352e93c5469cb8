// Stand-in for Blaze3D's GpuTexture: a labelled 2D texture of a fixed size.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width, height;

    protected GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }

    @Override
    public abstract void close();
}
