/*
 * Builds a compute program from one shader resource and runs it. compile and loc come from
 * GlShader.
 */
package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL43;

/**
 * A compute program loaded like {@link GlShader}; the map's entries become {@code #define}s
 * after the {@code #version} line.
 */
public final class ComputeShader extends GlShader {

	public ComputeShader (ResourceManager resMan, Identifier id, Map<String, String> defines) throws IOException {
		// Every GL call here must come from the render thread.
		RenderSystem.assertOnRenderThread();
		int cs = compile(GL43.GL_COMPUTE_SHADER, id, resMan, defines);
		programId = GL43.glCreateProgram();
		GL43.glAttachShader(programId, cs);
		GL43.glLinkProgram(programId);
		// The shader object can go right after linking, because the linked program no longer needs
		// it.
		GL43.glDetachShader(programId, cs);
		GL43.glDeleteShader(cs);
		// On a failed link, the program is deleted and programId is set to 0 before throwing, so
		// no half-built program is left.
		if (GL43.glGetProgrami(programId, GL43.GL_LINK_STATUS) == 0) {
			String log = GL43.glGetProgramInfoLog(programId);
			GL43.glDeleteProgram(programId);
			programId = 0;
			throw new IOException("Failed to link compute program " + id + ": " + log);
		}
	}

	public void setIVec3 (String name, int x, int y, int z) {
		int l = loc(name);
		// A location below 0 means the uniform is unknown or was optimised away, so the call is
		// skipped.
		if (l >= 0) {
			GL43.glUniform3i(l, x, y, z);
		}
	}

	/**
	 * Dispatches, then makes the storage writes visible to the following counter read-back,
	 * buffer copy and instanced draw.
	 */
	public void dispatch (int x, int y, int z) {
		GL43.glDispatchCompute(x, y, z);
		GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL43.GL_BUFFER_UPDATE_BARRIER_BIT
				| GL43.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT | GL43.GL_COMMAND_BARRIER_BIT);
	}
}
