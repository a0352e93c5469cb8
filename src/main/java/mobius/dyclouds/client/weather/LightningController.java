/*
 * tick runs once per client tick. The flash decays, a strike may restart it, and any value below
 * 0.01 snaps to 0.
 */
package mobius.dyclouds.client.weather;

import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;

/**
 * Lightning flashes: random strikes during STORM and ORCAN (more often in ORCAN), each decaying
 * over a few ticks; none in other stages.
 */
public final class LightningController {

	/** Mean ticks between strikes. */
	private static final int STORM_INTERVAL = 300;
	private static final int ORCAN_INTERVAL = 120;
	private static final float DECAY = 0.55f;

	private static final Random RANDOM = new Random();
	private static volatile float flash;

	private LightningController () {
	}

	/** 0..1, an additive full-screen flash. */
	public static float flash () {
		return flash;
	}

	public static void tick () {
		// With DECAY 0.55, a flash of 1 falls below 0.01 after eight ticks.
		float f = flash * DECAY;
		WeatherState stage = WeatherController.current();
		int interval = stage == WeatherState.ORCAN ? ORCAN_INTERVAL : stage == WeatherState.STORM ? STORM_INTERVAL : 0;
		// nextInt(interval) == 0 is a 1-in-interval chance per tick. In ORCAN that is 1 in 120,
		// about one strike every six seconds at 20 ticks per second.
		if (interval > 0 && DynamicCloudsConfig.get().weatherEnabled && RANDOM.nextInt(interval) == 0) {
			f = 0.6f + 0.4f * RANDOM.nextFloat();
		}
		flash = f < 0.01f ? 0f : f;
	}
}
