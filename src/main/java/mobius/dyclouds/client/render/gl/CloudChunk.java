package mobius.dyclouds.client.render.gl;

/**
 * Per-(lod, grid-cell) cloud geometry: one buffer plus its face count.
 */
final class CloudChunk {

	final int lod;
	final int cx;
	final int cz;

	/** Face buffer; null while the cell has no geometry. */
	Ssbo buffer;
	/** Number of faces in the buffer. */
	int faceCount;
	boolean stale;

	CloudChunk (int lod, int cx, int cz) {
		this.lod = lod;
		this.cx = cx;
		this.cz = cz;
	}

	/** True when there is anything to draw now. */
	boolean hasGeometry () {
		return buffer != null && faceCount > 0;
	}

	/**
	 * Can be called repeatedly. Afterwards hasGeometry() is false.
	 */
	void close () {
		if (buffer != null) {
			buffer.close();
			buffer = null;
		}
		faceCount = 0;
	}
}
