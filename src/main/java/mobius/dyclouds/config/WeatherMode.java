package mobius.dyclouds.config;

/** AUTO follows the game's weather; every other mode forces its stage. */
public enum WeatherMode {
	AUTO(null),
	EXTREMELY_SUNNY(WeatherState.EXTREMELY_SUNNY),
	SUNNY(WeatherState.SUNNY),
	FAIR_CLOUDY(WeatherState.FAIR_CLOUDY),
	RAIN(WeatherState.RAIN),
	STORM(WeatherState.STORM),
	ORCAN(WeatherState.ORCAN);

	/** The forced stage; null for AUTO. */
	public final WeatherState state;

	WeatherMode (WeatherState state) {
		this.state = state;
	}
}
