// Stand-in for Minecraft's GuiGraphics: paints GUI calls into an image with Java2D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphics {
    private final Graphics2D g;

    public GuiGraphics(BufferedImage target) {
        g = target.createGraphics();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Text with its top at y; returns the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        g.setFont(font.awt);
        if (shadow) {
            g.setColor(new Color(argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2, true));
            g.drawString(text, x + 1, y + 9);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 8);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return drawString(font, text.getString(), x, y, argb, shadow);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int argb) {
        drawString(font, text.getString(), centerX - font.width(text.getString()) / 2, y, argb, true);
    }

    /** Draws the region (u, v, w, h) of a registered texture seen as texW x texH pixels at (x, y). */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v,
                     int w, int h, int texW, int texH) {
        // Only DynamicTexture entries can be drawn here; any other registered texture gives
        // ClassCastException.
        BufferedImage img = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id))
                .getPixels().image();
        float sx = img.getWidth() / (float) texW, sy = img.getHeight() / (float) texH;
        g.drawImage(img, x, y, x + w, y + h, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + w) * sx), Math.round((v + h) * sy), null);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Replaces the clip outright; the game's scissor stack intersects with the enclosing area,
        // and disabling restores that area.
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        g.setClip(null);
    }
}
