package mobius.dyclouds.config;

/** Weather stages, each with the cloud layers it shows when dynamic weather is off. */
public enum WeatherState {
	EXTREMELY_SUNNY(new Layer(ShapeType.CUMULUS, 0.08f), new Layer(ShapeType.CIRRUS, 0.2f)),
	SUNNY(new Layer(ShapeType.CUMULUS, 0.3f), new Layer(ShapeType.CIRRUS, 0.35f)),
	FAIR_CLOUDY(new Layer(ShapeType.CUMULUS, 0.55f), new Layer(ShapeType.STRATUS, 0.4f)),
	RAIN(new Layer(ShapeType.STRATUS, 0.9f), new Layer(ShapeType.CUMULUS, 0.4f)),
	STORM(new Layer(ShapeType.CUMULONIMBUS, 0.7f), new Layer(ShapeType.STRATUS, 0.95f)),
	ORCAN(new Layer(ShapeType.CUMULONIMBUS, 0.95f), new Layer(ShapeType.STRATUS, 1.0f));

	public final Layer[] layers;

	WeatherState (Layer... layers) {
		this.layers = layers;
	}

	public record Layer(ShapeType type, float coverage) {
	}
}
