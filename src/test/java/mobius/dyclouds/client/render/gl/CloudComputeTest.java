/*
 * Checks on a live GL 4.3 context that every shader builds and that the compute shader's cloud
 * faces for a 32³ voxel grid match the CPU noise mirror. One window is opened before all tests and
 * closed after them, so each GL call here relies on it. The face test gives the same layer, region
 * band, stuck clump and wind values to CloudNoise and to the shader uniforms. It then reads the
 * face buffer back and compares both sides as sets of packed voxel-and-face keys, allowing one
 * percent disagreement.
 */
package mobius.dyclouds.client.render.gl;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL43.*;

import com.mojang.blaze3d.platform.Window;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mobius.dyclouds.client.render.CloudNoise;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The GPU voxel field against its CPU mirror, and every shader compiling (needs a GL 4.3 context). */
class CloudComputeTest {

	private static Window window;
	/**
	 * Shared by every test; shader sources are resolved through it by the ids built in id().
	 */
	private static final ResourceManager RES = new ResourceManager();

	@BeforeAll
	static void open () {
		window = new Window(32, 32);
	}

	@AfterAll
	static void close () {
		window.close();
	}

	private static Identifier id (String name) {
		return Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/" + name);
	}

	@Test
	void allShadersBuild () throws Exception {
		// Each pair is built and closed at once, so a compile or link failure shows up as an
		// exception from the constructor.
		String[][] pairs = {{"cloud_draw.vsh", "cloud_draw.fsh"}, {"fog_overlay.vsh", "fog_overlay.fsh"},
				{"highcloud.vsh", "highcloud.fsh"}, {"shadow_apply.vsh", "shadow_apply.fsh"},
				{"shadow_apply.vsh", "underdeck_fog.fsh"}};
		for (String[] p : pairs) {
			new GlShader(RES, id(p[0]), id(p[1])).close();
		}
		new ComputeShader(RES, id("shadow_coverage.comp"), Map.of()).close();
	}

	@Test
	void computeFacesMatchCloudNoise () throws Exception {
		int n = 32, maxFaces = 200_000;
		float scale = 4f, ox = -64f, oy = 120f, oz = 32f, windX = 37f, windZ = -11f;
		// Only the first 11 floats, layer 0, are set; LayerCount 1 keeps the shader from reading
		// the zeroed rest.
		float[] layers = new float[66];
		System.arraycopy(new float[] {140, 40, 0.5f, 50, 1.2f, 6, 3, 1.3f, 0.35f, 1, 0.8f}, 0, layers, 0, 11);
		float[] lo = {-0.3f, -9, -9, -9, -9, -9}, hi = {9, 9, 9, 9, 9, 9};
		// A clump in world coordinates, in a corner the band or the field may leave empty.
		float[] stuck = {ox + 100 + windX, 150, oz + 100 + windZ, 14};
		// The CPU mirror must be given exactly the region and stuck values passed as uniforms
		// below, or cloud() and the shader judge different fields.
		CloudNoise.setRegion(1f / 60f, lo, hi);
		CloudNoise.setStuck(stuck, 1, windX, windZ);

		ComputeShader cs = new ComputeShader(RES, id("cloud_compute.comp"), Map.of());
		Ssbo faces = new Ssbo(0);
		// 32 bytes per face is 8 floats, the stride the read-back loop uses.
		faces.allocate(maxFaces * 32L, GL_DYNAMIC_DRAW);
		Ssbo counter = new Ssbo(1);
		// The counter must start at zero each dispatch, since its first value is read back as the
		// face count.
		counter.uploadInts(new int[] {0}, GL_DYNAMIC_DRAW);
		faces.bindBase();
		counter.bindBase();
		cs.bind();
		cs.setFloatArray("LayerData", layers);
		cs.setInt("LayerCount", 1);
		cs.setInt("MaxFaces", maxFaces);
		cs.setFloat("RegionScale", 1f / 60f);
		cs.setFloatArray("LayerBandLo", lo);
		cs.setFloatArray("LayerBandHi", hi);
		cs.setInt("StuckCount", 1);
		cs.setFloatArray("StuckData", stuck);
		cs.setVec2("TerrainWind", windX, windZ);
		cs.setFloat("Scale", scale);
		cs.setIVec3("GridSize", n, n, n);
		cs.setVec3("GridOrigin", ox, oy, oz);
		// 32 / 4 = 8 groups per axis, which covers the grid only if each work group spans 4 voxels
		// per axis.
		cs.dispatch(n / 4, n / 4, n / 4);
		int count = counter.readFirstUInt();
		float[] data = new float[count * 8];
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, faces.id());
		glGetBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, data);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
		cs.close();
		faces.close();
		counter.close();

		Set<Long> gpu = new HashSet<>();
		for (int i = 0; i < count; i++) {
			// A face position maps back to its voxel by undoing origin and scale, e.g. x = -44
			// gives (-44 + 64) / 4 = 5; float 4 of each record is the face index.
			int x = Math.round((data[i * 8] - ox) / scale), y = Math.round((data[i * 8 + 1] - oy) / scale);
			int z = Math.round((data[i * 8 + 2] - oz) / scale);
			gpu.add(key(x, y, z, (int) data[i * 8 + 4]));
		}
		// Index f here must follow the shader's face numbering, because f goes into the key
		// compared with the GPU's float 4.
		int[][] dirs = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
		Set<Long> cpu = new HashSet<>();
		int cloudVoxels = 0;
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				for (int z = 0; z < n; z++) {
					if (!cloud(layers, ox, oy, oz, scale, x, y, z)) {
						continue;
					}
					cloudVoxels++;
					for (int f = 0; f < 6; f++) {
						// Neighbours just outside the grid are still sampled, so faces on the
						// grid's edge depend on noise beyond it.
						if (!cloud(layers, ox, oy, oz, scale, x + dirs[f][0], y + dirs[f][1], z + dirs[f][2])) {
							cpu.add(key(x, y, z, f));
						}
					}
				}
			}
		}
		Set<Long> both = new HashSet<>(gpu);
		both.retainAll(cpu);
		Set<Long> any = new HashSet<>(gpu);
		any.addAll(cpu);
		// Guards against a vacuous match: the field must be neither nearly empty nor more than
		// half of the 32768 voxels.
		assertTrue(cloudVoxels > 100 && cloudVoxels < n * n * n / 2, "voxels " + cloudVoxels);
		assertTrue(both.size() >= 0.99 * any.size(), "agree " + both.size() + " of " + any.size());
	}

	private static boolean cloud (float[] l, float ox, float oy, float oz, float s, int x, int y, int z) {
		// Samples the voxel centre, hence the half-voxel offset.
		return CloudNoise.layerCloud(l, 0, ox + (x + 0.5f) * s, oy + (y + 0.5f) * s, oz + (z + 0.5f) * s);
	}

	private static long key (int x, int y, int z, int f) {
		// Shifting by one lets index -1 fit; with 64 per axis and 8 per face, (0, 0, 0, f 2) packs
		// to ((65 * 64 + 1) * 8) + 2 = 33290, unique for indices -1..62.
		return (((x + 1L) * 64 + y + 1) * 64 + z + 1) * 8 + f;
	}
}
