/*
 * tick chooses a target speed and direction, then moves speed and angle a small share of the way
 * toward them. The volatile fields are read through speed() and angle().
 */
package mobius.dyclouds.client.weather;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.RealWeather;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Wind that drifts the cloud field: from the live snapshot while real-life weather supplies one,
 * else from the weather stage (calm when sunny, strong in ORCAN). Advanced once per client tick.
 */
public final class WindController {

	/** Share of the gap to the target closed per tick, so a stage change picks up over seconds. */
	private static final float EASE = 0.02f;

	private static volatile float speed = 1.5f;
	private static volatile float angle = 20f;

	private WindController () {
	}

	/** Blocks per second. */
	public static float speed () {
		return speed;
	}

	/** Degrees, 0 = +X, 90 = +Z. */
	public static float angle () {
		return angle;
	}

	public static void tick (ClientLevel world) {
		DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
		float targetSpeed;
		float targetAngle;
		RealWeather.Snapshot snap = cfg.realLifeWeather && cfg.realisticMode ? RealWeather.latest() : null;
		if (snap != null) {
			RealWeather.Sample c = snap.center();
			// The reported wind speed is divided by metres per block to get the drift in blocks.
			targetSpeed = (float) (c.windSpeed() / cfg.metersPerBlock());
			// The reported direction is where the wind comes from, clockwise from north; it blows
			// the other way. North is -Z, east +X.
			double toward = Math.toRadians(c.windDir() + 180.0);
			// atan2 converts the toward-bearing to this class's angle convention. A wind from the
			// north (0) blows toward +Z, which gives 90.
			targetAngle = (float) Math.toDegrees(Math.atan2(-Math.cos(toward), Math.sin(toward)));
		} else {
			targetSpeed = stageSpeed(WeatherController.current());
			// Slow veer over a game day around a south-easterly drift.
			targetAngle = 20f + 35f * (float) Math.sin(world.getGameTime() / 24000.0 * 2.0 * Math.PI);
		}
		// With EASE 0.02, 2% of the gap closes each tick. After 100 ticks, about 87% of a step
		// change is covered.
		speed += (targetSpeed - speed) * EASE;
		// Turn the short way round.
		float d = ((targetAngle - angle) % 360f + 540f) % 360f - 180f;
		// The double modulo keeps the angle in 0..360 even when a step takes it below zero.
		angle = ((angle + d * EASE) % 360f + 360f) % 360f;
	}

	/** Blocks per second per stage. */
	static float stageSpeed (WeatherState stage) {
		return switch (stage) {
			case EXTREMELY_SUNNY -> 0.8f;
			case SUNNY -> 1.5f;
			case FAIR_CLOUDY -> 2.5f;
			case RAIN -> 4f;
			case STORM -> 8f;
			case ORCAN -> 16f;
		};
	}
}
