/*
 * Owns one VAO and one VBO holding four corners. quad builds them and leaves nothing bound,
 * drawInstanced repeats the strip count times, and close frees both.
 */
package mobius.dyclouds.client.render.gl;

import static org.lwjgl.opengl.GL43.*;

/**
 * A unit quad (corners 0..1 in attribute 0, triangle strip) in its own VAO, drawn once per
 * instance.
 */
public final class InstanceableMesh implements AutoCloseable {

	private int vao;
	private int vbo;

	private InstanceableMesh () {
	}

	public static InstanceableMesh quad () {
		InstanceableMesh m = new InstanceableMesh();
		m.vao = glGenVertexArrays();
		m.vbo = glGenBuffers();
		glBindVertexArray(m.vao);
		glBindBuffer(GL_ARRAY_BUFFER, m.vbo);
		// The corner order (0,0), (1,0), (0,1), (1,1) makes the strip form two triangles that
		// cover the square.
		glBufferData(GL_ARRAY_BUFFER, new float[] {0, 0, 1, 0, 0, 1, 1, 1}, GL_STATIC_DRAW);
		glEnableVertexAttribArray(0);
		// The stride of 8 bytes is two floats per vertex.
		glVertexAttribPointer(0, 2, GL_FLOAT, false, 8, 0L);
		glBindVertexArray(0);
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		return m;
	}

	public void drawInstanced (int count) {
		glBindVertexArray(vao);
		glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, count);
		glBindVertexArray(0);
	}

	@Override
	public void close () {
		glDeleteVertexArrays(vao);
		glDeleteBuffers(vbo);
		vao = vbo = 0;
	}
}
