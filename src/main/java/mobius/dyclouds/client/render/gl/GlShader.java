/*
 * Builds a linked GLSL program from vertex and fragment sources read through the resource manager,
 * then sets uniforms and storage-block bindings by name on it. The constructor compiles both
 * stages with compile, links them and deletes the stage objects, so only programId remains;
 * subclasses can use the empty constructor and call compile with defines themselves. Every setter
 * resolves its uniform through loc, which caches each name's location, so each name is looked up
 * once until close clears the cache. Uniform calls write to the current program, so bind comes
 * before the setters.
 */
package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mobius.dyclouds.DynamicClouds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL43;

/**
 * Minimal GLSL program wrapper: compiles a vertex + fragment pair from
 * assets, caches uniform locations, and exposes typed setters.
 */
public class GlShader implements AutoCloseable {

	/**
	 * Zero after close or a failed link; close checks it so a second delete is skipped.
	 */
	protected int programId;
	private final Map<String, Integer> uniformCache = new HashMap<>();
	/**
	 * Reused by every setMat4 call instead of allocating a buffer per upload.
	 */
	private final FloatBuffer matBuf = BufferUtils.createFloatBuffer(16);

	public GlShader (ResourceManager resMan, Identifier vshId, Identifier fshId) throws IOException {
		RenderSystem.assertOnRenderThread();
		int vs = compile(GL43.GL_VERTEX_SHADER, vshId, resMan);
		int fs;
		try {
			fs = compile(GL43.GL_FRAGMENT_SHADER, fshId, resMan);
		} catch (IOException e) {
			// compile already deleted the failed fragment stage, so only the vertex stage is left
			// to free here.
			GL43.glDeleteShader(vs);
			throw e;
		}
		programId = GL43.glCreateProgram();
		GL43.glAttachShader(programId, vs);
		GL43.glAttachShader(programId, fs);
		GL43.glLinkProgram(programId);
		// On link failure the program and both shaders are deleted and the id zeroed before
		// throwing, so close() has nothing left to delete.
		if (GL43.glGetProgrami(programId, GL43.GL_LINK_STATUS) == 0) {
			String log = GL43.glGetProgramInfoLog(programId);
			GL43.glDeleteProgram(programId);
			GL43.glDeleteShader(vs);
			GL43.glDeleteShader(fs);
			programId = 0;
			throw new IOException("Failed to link program " + vshId + " / " + fshId + ": " + log);
		}
		// The program object keeps its own copies; the shader objects can go.
		GL43.glDetachShader(programId, vs);
		GL43.glDetachShader(programId, fs);
		GL43.glDeleteShader(vs);
		GL43.glDeleteShader(fs);
	}

	/** For subclasses that build their own program (see {@link ComputeShader}). */
	protected GlShader () {
	}

	private int compile (int type, Identifier id, ResourceManager resMan) throws IOException {
		return compile(type, id, resMan, Map.of());
	}

	/** Compiles one stage; each define becomes a {@code #define} line right after {@code #version}. */
	protected int compile (int type, Identifier id, ResourceManager resMan, Map<String, String> defines) throws IOException {
		String src;
		try (InputStream in = resMan.getResourceOrThrow(id).open()) {
			// strip removes leading blank lines, so the #version line stays first, as GLSL
			// requires.
			src = IOUtils.toString(in, StandardCharsets.UTF_8).strip();
		}
		if (!defines.isEmpty()) {
			// For "#version 430\nvoid main..." indexOf gives 12 and eol 13, so the defines go
			// straight after the version line; with no newline eol is 0 and they go before
			// everything.
			int eol = src.indexOf('\n') + 1;
			StringBuilder sb = new StringBuilder(src.substring(0, eol));
			defines.forEach((k, v) -> sb.append("#define ").append(k).append(' ').append(v).append('\n'));
			src = sb.append(src.substring(eol)).toString();
		}
		int shader = GL43.glCreateShader(type);
		GL43.glShaderSource(shader, src);
		GL43.glCompileShader(shader);
		if (GL43.glGetShaderi(shader, GL43.GL_COMPILE_STATUS) == 0) {
			// The info log is read up to 32768 characters.
			String log = StringUtils.trim(GL43.glGetShaderInfoLog(shader, 32768));
			GL43.glDeleteShader(shader);
			throw new IOException("Couldn't compile shader " + id + ": " + log);
		}
		return shader;
	}

	public void bind () {
		GL43.glUseProgram(programId);
	}

	public static void unbind () {
		GL43.glUseProgram(0);
	}

	public int glId () {
		return programId;
	}

	protected int loc (String name) {
		Integer cached = uniformCache.get(name);
		if (cached != null) {
			return cached;
		}
		int loc = GL43.glGetUniformLocation(programId, name);
		// A uniform that is absent or removed by the GLSL compiler gives -1; caching that value
		// means the warning is logged once per name.
		if (loc < 0) {
			DynamicClouds.LOGGER.warn("[Dynamic Clouds] uniform '{}' not found in program {}", name, programId);
		}
		uniformCache.put(name, loc);
		return loc;
	}

	public void setMat4 (String name, Matrix4f mat) {
		int l = loc(name);
		// A negative location makes every setter a silent no-op.
		if (l < 0) {
			return;
		}
		// JOML writes column-major without moving the buffer position, which matches transpose =
		// false.
		mat.get(matBuf);
		GL43.glUniformMatrix4fv(l, false, matBuf);
	}

	public void setVec4 (String name, float x, float y, float z, float w) {
		int l = loc(name);
		if (l >= 0) {
			GL43.glUniform4f(l, x, y, z, w);
		}
	}

	public void setVec3 (String name, float x, float y, float z) {
		int l = loc(name);
		if (l >= 0) {
			GL43.glUniform3f(l, x, y, z);
		}
	}

	public void setFloat (String name, float v) {
		int l = loc(name);
		if (l >= 0) {
			GL43.glUniform1f(l, v);
		}
	}

	public void setInt (String name, int v) {
		int l = loc(name);
		if (l >= 0) {
			GL43.glUniform1i(l, v);
		}
	}

	public void setVec2 (String name, float x, float y) {
		int l = loc(name);
		if (l >= 0) {
			GL43.glUniform2f(l, x, y);
		}
	}

	public void setFloatArray (String name, float[] values) {
		int l = loc(name);
		if (l >= 0) {
			// The uniform count comes from values.length.
			GL43.glUniform1fv(l, values);
		}
	}

	/** Bind a shader storage block to a binding point. */
	public void bindStorageBlock (String name, int binding) {
		int idx = GL43.glGetProgramResourceIndex(programId, GL43.GL_SHADER_STORAGE_BLOCK, name);
		// A missing block leaves the program's bindings as they were.
		if (idx == GL43.GL_INVALID_INDEX) {
			DynamicClouds.LOGGER.warn("[Dynamic Clouds] storage block '{}' not found in program {}", name, programId);
			return;
		}
		GL43.glShaderStorageBlockBinding(programId, idx, binding);
	}

	@Override
	public void close () {
		// Repeated close calls delete nothing further.
		if (programId != 0) {
			GL43.glDeleteProgram(programId);
			programId = 0;
		}
		uniformCache.clear();
	}
}
