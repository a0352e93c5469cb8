package mobius.dyclouds.client.weather;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.realweather.WmoWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Resolves the {@link WeatherState} for the current frame. In manual modes
 * the state maps 1:1 from a {@link WeatherMode}. In AUTO mode vanilla
 * rain/thunder levels plus deterministic rolls seeded from the game time
 * pick a state.
 */
public final class WeatherController {

	/**
	 * Volatile, so current() sees the latest stage from any thread.
	 */
	private static volatile WeatherState current = WeatherState.SUNNY;
	private static long thunderStart = -1L;

	private WeatherController () {
	}

	public static WeatherState current () {
		return current;
	}

	private static ShapeType[] activeTypes () {
		//dynamic weather can produce different layers than current.layers,
		//so read the same layer source the shapes use
		if (DynamicCloudsConfig.get().dynamicWeather) {
			var dyn = DynamicSkies.layersFor(current);
			var t = new ShapeType[dyn.length];
			for (int i = 0; i < dyn.length; i++) {
				t[i] = dyn[i].type();
			}
			return t;
		}
		var t = new ShapeType[current.layers.length];
		for (int i = 0; i < t.length; i++) {
			t[i] = current.layers[i].type();
		}
		return t;
	}

	/** Configured altitude offset; zero in realistic mode. */
	private static float offset () {
		var c = DynamicCloudsConfig.get();
		return c.realisticMode ? 0.0f : c.cloudAltitudeOffset;
	}

	/** Highest cloud-top world Y across the active layers (base plus
	 *  thickness). */
	public static double deckTopY () {
		var cfg = DynamicCloudsConfig.get();
		float off = offset();
		// Starts at 0, so a deck lying entirely below Y 0 reports 0, as does an empty layer list.
		double top = 0.0;
		for (var t : activeTypes()) {
			var p = cfg.shapeFor(t);
			top = Math.max(top, p.base + off + p.thickness);
		}
		return top;
	}

	/** Lowest cloud-base world Y across the active layers: the deck floor. */
	public static double deckBottomY () {
		var cfg = DynamicCloudsConfig.get();
		float off = offset();
		double bottom = Double.MAX_VALUE;
		for (var t : activeTypes()) {
			bottom = Math.min(bottom, cfg.shapeFor(t).base + off);
		}
		// With no active layers the minimum stays MAX_VALUE, and the floor falls back to the top.
		return bottom == Double.MAX_VALUE ? deckTopY() : bottom;
	}

	/** Config ceiling override, else the layer-derived top plus a 4-block
	 *  margin. Realistic mode ignores the override. */
	public static double cloudCeilingY () {
		var cfg = DynamicCloudsConfig.get();
		float fixed = cfg.realisticMode ? 0.0f : cfg.cloudCeilingY;
		// Only a positive override counts. Zero or less uses the derived top plus 4.
		return fixed > 0.0f ? fixed : deckTopY() + 4.0;
	}

	/** True when the camera is above the cloud ceiling. */
	public static boolean cameraAboveClouds () {
		var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
		return cam != null && cam.blockPosition().getY() > cloudCeilingY();
	}

	private static final float WET_THRESHOLD = 0.2f;
	//AUTO-mode pacing: 2 minutes of sustained storm before escalating to
	//orcan, 5-minute clear drifts between sun levels
	private static final long ESCALATE_TICKS = 2400L; //120s
	private static final long DRIFT_TICKS = 6000L; //5min
	private static final float ORCAN_CHANCE = 0.4f;

	/**
	 * Recompute the active weather stage.
	 *
	 * With real-life weather enabled in realistic mode, the latest fetched
	 * snapshot decides the stage. Otherwise a manual mode forces its state
	 * outright, and AUTO follows vanilla rain/thunder levels.
	 *
	 * With above-clouds clearing enabled, weather is paused while the
	 * camera is above the deck and resumes once it comes back under.
	 */
	public static void update (ClientLevel world, float tickDelta) {
		if (world == null) {
			return;
		}
		var cfg = DynamicCloudsConfig.get();
		// Returning early leaves current untouched, so the stage freezes while the camera is above
		// the clouds.
		if (cfg.aboveCloudsClear && cameraAboveClouds()) {
			return;
		}
		//Real Life Weather: map the latest snapshot's center to a stage;
		//refreshes are requested in the background
		if (cfg.realLifeWeather && cfg.realisticMode) {
			RealWeather.requestRefresh(
					cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm(),
					600_000L);
			var snap = RealWeather.latest();
			if (snap != null) {
				WeatherState rl = WmoWeather.toStage(snap.center());
				if (rl != current) {
					DynamicClouds.LOGGER.info(
							"[Dynamic Clouds] Real Life weather -> {} ({})",
							rl, WmoWeather.describe(snap.center()));
					current = rl;
				}
				return;
			}
			//no snapshot yet: fall through to the local logic
		}

		// A null mode is treated as AUTO.
		var mode = cfg.weatherMode == null ? WeatherMode.AUTO : cfg.weatherMode;
		WeatherState next;

		if (mode != WeatherMode.AUTO) {
			next = mode.state;
			// Manual modes clear the storm clock, so a return to AUTO rolls a new storm.
			thunderStart = -1L;
		} else {
			long gameTime = world.getGameTime();
			float rain = world.getRainLevel(tickDelta);
			float thunder = world.getThunderLevel(tickDelta);

			if (thunder > WET_THRESHOLD) {
				// A negative value means no storm is running. The start tick and the roll are
				// fixed once per storm.
				if (thunderStart < 0L) {
					thunderStart = gameTime;
					//deterministic per-storm roll seeded by the start tick
					long h = mix(gameTime);
					// Compares the low 16 bits against (long)(0.4 * 65536) = 26214, so about 40%
					// of storms can escalate.
					orcanThisStorm = ((h & 0xFFFFL) < (long) (ORCAN_CHANCE * 65536f));
				}
				boolean escalate = orcanThisStorm
						&& gameTime - thunderStart > ESCALATE_TICKS;
				next = escalate ? WeatherState.ORCAN : WeatherState.STORM;
			} else {
				// Any dip to thunder 0.2 or below ends the storm. A later storm gets a fresh start
				// tick and a fresh roll.
				thunderStart = -1L;
				if (rain > WET_THRESHOLD) {
					next = WeatherState.RAIN;
				} else {
					//slow stochastic drift between the clear levels: each
					//~5-minute window rolls its own sunniness level
					next = clearDrift(gameTime);
				}
			}
			// Counts AUTO updates only.
			if (++logTick % 100 == 0) {
				DynamicClouds.LOGGER.info(
						"[Dynamic Clouds] weather AUTO: rain={} thunder={} -> {}",
						String.format("%.2f", rain),
						String.format("%.2f", thunder), next);
			}
		}

		if (next != current) {
			DynamicClouds.LOGGER.info(
					"[Dynamic Clouds] weather stage -> {} (mode={})",
					next, mode);
			current = next;
		}
	}

	//throttles the AUTO log to every 100th update
	private static int logTick;

	//AUTO clear-sky level per 5-minute window: ~12% extremely sunny,
	//~47% sunny, ~41% fair-cloudy
	private static WeatherState clearDrift (long gameTime) {
		// gameTime / 6000 is a window index, so every tick in a window gets the same roll. The low
		// 8 bits split as 32/256 = 12.5%, 120/256 ≈ 47% and 104/256 ≈ 41%.
		int roll = (int) (mix(gameTime / DRIFT_TICKS) & 0xFFL);
		if (roll < 32) {
			return WeatherState.EXTREMELY_SUNNY;
		}
		if (roll < 152) {
			return WeatherState.SUNNY;
		}
		return WeatherState.FAIR_CLOUDY;
	}

	private static boolean orcanThisStorm;

	//MurmurHash3 fmix64 finalizer: cheap bijective scrambling for the AUTO rolls
	private static long mix (long x) {
		x ^= x >>> 33;
		x *= 0xff51afd7ed558ccdL;
		x ^= x >>> 33;
		x *= 0xc4ceb9fe1a85ec53L;
		x ^= x >>> 33;
		return x;
	}
}
