/*
 * Client lifecycle glue. Init loads the config once. After that, each tick either advances wind
 * and then lightning while a level exists, or, on the first tick without one, closes the cloud
 * renderer.
 */
package mobius.dyclouds.client;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Minecraft;

/** Loader-independent client entry points. */
public final class DynamicCloudsClient {

	/** Whether the previous tick had a level, so leaving a world is seen once. */
	private static boolean hadLevel;

	private DynamicCloudsClient () {
	}

	/** Called once by the loader entry: loads the config. */
	public static void clientInit () {
		DynamicCloudsConfig.load();
		// get() returns the instance that load just set, so this logs the value read from disk or
		// the default.
		DynamicClouds.LOGGER.info("[Dynamic Clouds] client initialised (enabled={})", DynamicCloudsConfig.get().enabled);
	}

	/** After every client tick: advances wind and lightning; frees the renderer when the level goes away. */
	public static void clientTick (Minecraft client) {
		if (client.level == null) {
			if (hadLevel) {
				// The next world starts with fresh GL objects and a cleared failure flag.
				VoxelCloudRenderer.close();
				// Cleared here so close runs once per world exit rather than on every tick spent
				// without a level.
				hadLevel = false;
			}
			return;
		}
		hadLevel = true;
		WindController.tick(client.level);
		LightningController.tick();
	}
}
