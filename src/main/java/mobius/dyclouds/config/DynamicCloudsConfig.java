/*
 * Gson maps the public fields straight to and from the file. Each field's name is its JSON key,
 * and its initializer is the default for any key the file leaves out. get loads lazily on first
 * use. load replaces the single shared instance and clamps it, and save writes the current
 * instance back. shapes holds one ShapeParams per ShapeType, filled with built-in defaults.
 */
package mobius.dyclouds.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.platform.Platform;

/**
 * All settings, kept as JSON ({@code dynamicclouds.json}) in the loader's config folder. A missing
 * file gives the defaults and is written; numbers that would break a caller are clamped on load.
 */
public final class DynamicCloudsConfig {

	private static final String FILE = "dynamicclouds.json";
	/**
	 * Pretty printing keeps the written file readable for hand edits.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Null until the first get or load.
	 */
	private static DynamicCloudsConfig instance;

	public boolean enabled = true;
	/** Draw the clouds while a shader pack is in use. */
	public boolean shaderSupport = true;
	public boolean weatherEnabled = true;
	public boolean dynamicWeather = true;
	public boolean realisticMode = false;
	public WeatherMode weatherMode = WeatherMode.AUTO;
	/** Shape shown while weather is off. */
	public ShapeType previewType = ShapeType.CUMULUS;
	public boolean smoothTransitions = true;
	public float transitionSeconds = 8f;
	public float cloudAltitudeOffset = 0f;
	/** Cloud ceiling Y; zero or less derives it from the layers. */
	public float cloudCeilingY = 0f;
	public boolean aboveCloudsClear = false;
	public boolean dynamicCloudDistance = true;
	/** Cloud reach in blocks. */
	public int cloudRadius = 3000;
	public boolean weatherFog = true;
	public float weatherFogDensity = 1f;
	public boolean fogInClouds = true;
	public float fogDensity = 0.85f;
	public boolean terrainInteraction = true;
	public float terrainStrength = 1f;
	public float terrainMargin = 12f;
	public float terrainMaxPush = 24f;
	public boolean cloudShadows = true;
	public float cloudShadowStrength = 0.35f;
	/** 0 off, 1 coverage map, 2 traced values. */
	public int cloudShadowDebug = 0;
	public float nightBrightness = 0.25f;
	public float duskTintStrength = 0.8f;
	/**
	 * Dusk tint channels, meant as 0..255. clamp does not touch them.
	 */
	public int duskRed = 255;
	public int duskGreen = 150;
	public int duskBlue = 95;
	public boolean realLifeWeather = false;
	/**
	 * Latitude and longitude in degrees, clamped to ±85 and ±179.9 on load.
	 */
	public double realLifeLat = 47.37;
	public double realLifeLon = 8.54;
	/** Side of the real-weather region in km. */
	public double realLifeRegionSizeKm = 50.0;
	/** Real-world metres per block in realistic mode. */
	public double realisticMetersPerBlock = 1.0;
	public double realLifeMapCenterLat = 47.37;
	public double realLifeMapCenterLon = 8.54;
	/**
	 * Map zoom level, clamped to 2..12 on load.
	 */
	public int realLifeMapZoom = 8;
	public String realLifeApiUrl = "https://api.open-meteo.com/v1/forecast";
	public String realLifeTileUrl = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
	/**
	 * An EnumMap by default. A map read from the file holds only the genera listed there.
	 */
	public Map<ShapeType, ShapeParams> shapes = defaultShapes();

	/** One cloud genus: shape, colour (0..255) and voxel size. */
	public static final class ShapeParams {
		public float base, footprint, coverage, thickness, plumpness, detail, baseRagged, stretch, gradient,
				brightness, morphology;
		/**
		 * Colour and opacity default to 255 when a file entry omits them, because these
		 * initializers run before Gson fills the fields.
		 */
		public int red = 255, green = 255, blue = 255, opacity = 255;
		/** Voxel size in blocks, a power of two. */
		public int voxelScale = 4;

		ShapeParams () {
		}

		/**
		 * Takes one grey level. Red and green equal it, and blue is 8 higher, capped at 255, so
		 * 228 gives blue 236.
		 */
		ShapeParams (float base, float footprint, float coverage, float thickness, float plumpness, float detail,
		             float baseRagged, float stretch, float gradient, float brightness, float morphology,
		             int grey, int opacity, int voxelScale) {
			this.base = base;
			this.footprint = footprint;
			this.coverage = coverage;
			this.thickness = thickness;
			this.plumpness = plumpness;
			this.detail = detail;
			this.baseRagged = baseRagged;
			this.stretch = stretch;
			this.gradient = gradient;
			this.brightness = brightness;
			this.morphology = morphology;
			this.red = this.green = grey;
			this.blue = Math.min(255, grey + 8);
			this.opacity = opacity;
			this.voxelScale = voxelScale;
		}
	}

	private static Map<ShapeType, ShapeParams> defaultShapes () {
		Map<ShapeType, ShapeParams> m = new EnumMap<>(ShapeType.class);
		for (ShapeType t : ShapeType.values()) {
			m.put(t, defaultShape(t));
		}
		return m;
	}

	private static ShapeParams defaultShape (ShapeType t) {
		return switch (t) {
			// The arguments follow the constructor order: base, footprint, coverage, thickness,
			// plumpness, detail, baseRagged, stretch, gradient, brightness, morphology, grey,
			// opacity and voxelScale.
			case CUMULUS -> new ShapeParams(200, 96, 0.4f, 70, 1.2f, 6, 3, 1f, 0.35f, 1f, 0.8f, 255, 235, 4);
			case STRATUS -> new ShapeParams(260, 220, 0.7f, 28, 0.6f, 3, 2, 1.6f, 0.2f, 0.9f, 0.1f, 228, 230, 8);
			case CUMULONIMBUS -> new ShapeParams(180, 260, 0.6f, 320, 1.6f, 12, 6, 1f, 0.55f, 0.75f, 1f, 195, 245, 8);
			case CIRRUS -> new ShapeParams(900, 600, 0.35f, 0, 1f, 0, 0, 4f, 0f, 1.1f, 0f, 255, 180, 16);
		};
	}

	public static DynamicCloudsConfig get () {
		// The first use loads the file if nothing has loaded it yet.
		if (instance == null) {
			load();
		}
		return instance;
	}

	/** (Re)reads the file; a missing or unreadable file gives the defaults, and a missing one is written. */
	public static DynamicCloudsConfig load () {
		Path file = file();
		DynamicCloudsConfig cfg = null;
		if (Files.exists(file)) {
			try (Reader r = Files.newBufferedReader(file)) {
				// fromJson gives null for an empty file, which then falls through to the defaults
				// just like a read error.
				cfg = GSON.fromJson(r, DynamicCloudsConfig.class);
			} catch (IOException | JsonParseException e) {
				DynamicClouds.LOGGER.error("[Dynamic Clouds] could not read {}, using defaults", file, e);
			}
		}
		// Only a file that does not exist is written. An unreadable or empty file is left
		// untouched, so hand edits are not replaced by defaults.
		boolean write = cfg == null && !Files.exists(file);
		instance = cfg == null ? new DynamicCloudsConfig() : cfg;
		// Clamping also runs on the defaults, so both paths end with the same guarantees.
		instance.clamp();
		if (write) {
			instance.save();
		}
		return instance;
	}

	public void save () {
		Path file = file();
		try {
			// Creates the config folder if needed. Any IO failure is logged, and the settings then
			// live in memory only.
			Files.createDirectories(file.getParent());
			try (Writer w = Files.newBufferedWriter(file)) {
				GSON.toJson(this, w);
			}
		} catch (IOException e) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] could not save {}", file, e);
		}
	}

	private static Path file () {
		return Platform.get().configDir().resolve(FILE);
	}

	/** Keeps numbers inside what their callers can handle. */
	private void clamp () {
		// Enum and map fields read as null when the file has null or an unknown enum name, so they
		// are restored before anything else.
		if (weatherMode == null) {
			weatherMode = WeatherMode.AUTO;
		}
		if (previewType == null) {
			previewType = ShapeType.CUMULUS;
		}
		if (shapes == null) {
			shapes = defaultShapes();
		}
		// cloudRadius stays within 64..65280 blocks.
		cloudRadius = Math.max(64, Math.min(65280, cloudRadius));
		cloudShadowDebug = Math.max(0, Math.min(2, cloudShadowDebug));
		realLifeMapZoom = Math.max(2, Math.min(12, realLifeMapZoom));
		realLifeLat = Math.max(-85.0, Math.min(85.0, realLifeLat));
		realLifeLon = Math.max(-179.9, Math.min(179.9, realLifeLon));
		realLifeRegionSizeKm = Math.max(1.0, Math.min(500.0, realLifeRegionSizeKm));
		realisticMetersPerBlock = Math.max(0.1, Math.min(100.0, realisticMetersPerBlock));
		// For every genus, coverage is limited to 0..1, footprint to at least 1, stretch to at
		// least 0.1, and thickness to 0 or more. voxelScale is limited to 1..64 and rounded down
		// to a power of two, so 12 becomes 8.
		for (ShapeParams p : shapes.values()) {
			p.coverage = Math.max(0f, Math.min(1f, p.coverage));
			p.footprint = Math.max(1f, p.footprint);
			p.stretch = Math.max(0.1f, p.stretch);
			p.thickness = Math.max(0f, p.thickness);
			// The LOD grid divides chunk sides by the voxel size, so it must be a power of two.
			p.voxelScale = Integer.highestOneBit(Math.max(1, Math.min(64, p.voxelScale)));
		}
	}

	public ShapeParams shapeFor (ShapeType type) {
		// Fills in a missing genus with its default and stores it, which covers maps from files
		// that list only some genera. Callers receive the stored object itself.
		return shapes.computeIfAbsent(type, DynamicCloudsConfig::defaultShape);
	}

	/** Voxel size in blocks for that genus. */
	public int voxelScaleFor (ShapeType type) {
		return shapeFor(type).voxelScale;
	}

	/** Cloud reach in blocks. */
	public int renderRadiusBlocks () {
		return cloudRadius;
	}

	/** Real-world metres per block in realistic mode. */
	public double metersPerBlock () {
		return realisticMetersPerBlock;
	}

	/** Side of the real-weather region in km. */
	public double realLifeRegionKm () {
		return realLifeRegionSizeKm;
	}
}
