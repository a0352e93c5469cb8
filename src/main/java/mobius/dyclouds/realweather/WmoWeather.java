package mobius.dyclouds.realweather;

import mobius.dyclouds.config.WeatherState;

/** Maps a live sample (WMO weather code, cloud cover, wind) to a weather stage and a short text. */
public final class WmoWeather {
    /** Wind (m/s) that turns a thunderstorm into ORCAN. */
    private static final float STORM_ORCAN_WIND = 20f;
    /** Storm force (Beaufort 10, m/s) that turns rain or snow into ORCAN. */
    private static final float ORCAN_WIND = 24.5f;

    private WmoWeather() {}

    public static WeatherState toStage(RealWeather.Sample s) {
        int c = s.weatherCode();
        float wind = s.windSpeed();
        if (c >= 95) return wind >= STORM_ORCAN_WIND ? WeatherState.ORCAN : WeatherState.STORM;
        // 50..94: drizzle, rain, snow and showers.
        if (c >= 50) return wind >= ORCAN_WIND ? WeatherState.ORCAN : WeatherState.RAIN;
        // Overcast and fog.
        if (c == 3 || c >= 40) return WeatherState.FAIR_CLOUDY;
        float cl = s.cloudTotal();
        return cl < 0.1f ? WeatherState.EXTREMELY_SUNNY : cl < 0.4f ? WeatherState.SUNNY : WeatherState.FAIR_CLOUDY;
    }

    public static String describe(RealWeather.Sample s) {
        float cl = s.cloudTotal();
        String text = switch (s.weatherCode()) {
            case 0, 1, 2, 3 -> cl < 0.1f ? "Clear sky" : cl < 0.4f ? "Mostly clear" : cl < 0.8f ? "Partly cloudy" : "Overcast";
            case 45, 48 -> "Fog";
            case 51, 53, 55 -> "Drizzle";
            case 56, 57 -> "Freezing drizzle";
            case 61 -> "Light rain";
            case 63 -> "Rain";
            case 65 -> "Heavy rain";
            case 66, 67 -> "Freezing rain";
            case 71 -> "Light snow";
            case 73 -> "Snow";
            case 75 -> "Heavy snow";
            case 77 -> "Snow grains";
            case 80, 81 -> "Rain showers";
            case 82 -> "Violent rain showers";
            case 85, 86 -> "Snow showers";
            case 95 -> "Thunderstorm";
            case 96, 99 -> "Thunderstorm with hail";
            default -> "Weather code " + s.weatherCode();
        };
        float w = s.windSpeed();
        return w >= ORCAN_WIND ? text + ", storm" : w >= 17.2f ? text + ", gale" : w >= 10.8f ? text + ", windy" : text;
    }
}
