/*
 * Wraps one GL buffer. allocate and uploadInts replace its storage, bindBase attaches it at the
 * fixed binding the shaders read, readFirstUInt fetches a counter, and close frees it.
 */
package mobius.dyclouds.client.render.gl;

import static org.lwjgl.opengl.GL43.*;

/**
 * A shader storage buffer tied to one binding point.
 */
public final class Ssbo implements AutoCloseable {

	private final int binding;
	private int id;

	public Ssbo (int binding) {
		this.binding = binding;
		this.id = glGenBuffers();
	}

	/** (Re)allocates {@code bytes} of undefined content. */
	public void allocate (long bytes, int usage) {
		// Each method binds, works and unbinds, so no buffer is left bound to the generic storage
		// target.
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, id);
		glBufferData(GL_SHADER_STORAGE_BUFFER, bytes, usage);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
	}

	public void uploadInts (int[] data, int usage) {
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, id);
		glBufferData(GL_SHADER_STORAGE_BUFFER, data, usage);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
	}

	public void bindBase () {
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, binding, id);
	}

	/** Reads back the first 32-bit word (a counter), waiting for the GPU. */
	public int readFirstUInt () {
		int[] out = new int[1];
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, id);
		glGetBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, out);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
		return out[0];
	}

	public int id () {
		return id;
	}

	@Override
	public void close () {
		// The guard lets close be called more than once.
		if (id != 0) {
			glDeleteBuffers(id);
			id = 0;
		}
	}
}
