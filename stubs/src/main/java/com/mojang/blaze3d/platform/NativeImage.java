// Stand-in for Blaze3d's NativeImage: an ARGB image held in a BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Not an image");
        BufferedImage argb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(src, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    /** Stand-in only: the Java2D image GuiGraphics blits. */
    public BufferedImage image() {
        return image;
    }

    @Override
    public void close() {
        // Calls after close throw NullPointerException here; the game's NativeImage frees native
        // memory and throws IllegalStateException instead.
        image = null;
    }
}
