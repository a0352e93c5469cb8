package mobius.dyclouds.config;

/** Cloud genera. CIRRUS is drawn as a 2D plane, every other type as a voxel layer. */
public enum ShapeType {
	CUMULUS,
	STRATUS,
	CUMULONIMBUS,
	CIRRUS
}
