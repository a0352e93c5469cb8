// Stand-in for Minecraft's GameRenderer: the main camera and the level's projection/view matrices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    /** 70 degree perspective out to four times the render distance, view rotated to the camera. */
    public void renderLevel(DeltaTracker deltaTracker) {
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        float far = minecraft.options.getEffectiveRenderDistance() * 64f;
        // Field of view is fixed at 70 degrees here; the game uses the player's FOV option and its
        // modifiers.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), aspect, 0.05f, far);
        Matrix4f view = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(GraphicsResourceAllocator.UNPOOLED, deltaTracker, false, mainCamera,
                view, projection, new Matrix4f(projection), null, new Vector4f(), true);
    }
}
