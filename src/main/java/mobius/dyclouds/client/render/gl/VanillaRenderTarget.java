package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import mobius.dyclouds.compat.IrisCompat;

import net.minecraft.client.Minecraft;

/**
 * Opens a {@link RenderPass} on the main {@link RenderTarget} (with its
 * depth attachment when it has one), or binds the Iris framebuffer instead
 * while shaders are enabled.
 */
public final class VanillaRenderTarget {

	private static final Supplier<String> LABEL = () -> "DynamicClouds";

	private final Minecraft client;
	private RenderPass renderPass;

	public VanillaRenderTarget (Minecraft client) {
		this.client = client;
	}

	public void begin () {
		// No render pass is opened on the Iris path, so end() finds renderPass null and does
		// nothing.
		if (IrisCompat.instance().isShadersEnabled()) {
			IrisCompat.instance().bindFramebuffer();
			return;
		}
		RenderTarget target = this.client.getMainRenderTarget();
		// Empty optionals mean no clear, so the existing color and depth are kept. Depth is
		// attached only if the target uses it.
		this.renderPass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(LABEL, target.getColorTextureView(), OptionalInt.empty(),
						target.useDepth ? target.getDepthTextureView() : null, OptionalDouble.empty());
	}

	/**
	 * Must be paired with begin(). A pass left open blocks further passes on the device.
	 */
	public void end () {
		if (this.renderPass != null) {
			this.renderPass.close();
			this.renderPass = null;
		}
	}
}
