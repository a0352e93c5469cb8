package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import mobius.dyclouds.config.DynamicSkies;

import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;

class CloudNoiseTest {

	private static final float[] OPEN_LO = {-9}, OPEN_HI = {9};

	private static float[] layer (float coverage) {
		return new float[] {140, 40, coverage, 50, 1.2f, 6, 3, 1, 0.35f, 1, 0.8f};
	}

	@Test
	void regionBandGatesTheLayer () {
		float[] d = layer(0.6f);
		CloudNoise.setStuck(new float[0], 0, 0, 0);
		CloudNoise.setRegion(0f, OPEN_LO, OPEN_HI);
		float x = 0;
		while (!CloudNoise.layerCloud(d, 0, x, 150, 7)) {
			x += 4;
		}
		float r = DynamicSkies.region(x, 7, 1 / 60f);
		CloudNoise.setRegion(1 / 60f, new float[] {r - 0.01f}, OPEN_HI);
		assertTrue(CloudNoise.layerCloud(d, 0, x, 150, 7));
		CloudNoise.setRegion(1 / 60f, new float[] {r + 0.01f}, OPEN_HI);
		assertFalse(CloudNoise.layerCloud(d, 0, x, 150, 7));
	}

	@Test
	void stuckClumpStaysAtItsWorldSpotWhileTheFieldDrifts () {
		float[] d = layer(0f);
		CloudNoise.setRegion(0f, OPEN_LO, OPEN_HI);
		CloudNoise.setStuck(new float[] {500, 150, -200, 10}, 1, 40, 0);
		// Cloud-local x 460 is world x 500 after a drift of 40.
		assertTrue(CloudNoise.layerCloud(d, 0, 460, 150, -200));
		assertFalse(CloudNoise.layerCloud(d, 0, 500, 150, -200));
	}

	@Test
	void clumpGrowsOnTerrainInsideALayerAndFreezesWhilePaused () throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		for (int z = 0; z < 64; z++) {
			for (int x = 0; x < 64; x++) {
				// A block 16 x 16 columns wide at world x, z in 0..15 rises to Y 150.
				img.getRaster().setSample(x, z, 0, x >= 32 && x < 48 && z >= 32 && z < 48 ? 150 : 60);
			}
		}
		ClientLevel world = new ClientLevel(img);
		float[] d = layer(0.5f);
		CloudNoise.setRegion(0f, OPEN_LO, OPEN_HI);
		StuckClouds.notifyFieldChanged();
		StuckClouds.update(world, 4, 4, 30, 0, d, 1, false);
		Thread.sleep(60);
		StuckClouds.update(world, 4, 4, 30, 0, d, 1, false);
		assertEquals(1, StuckClouds.count());
		float[] c = StuckClouds.uniformData();
		assertTrue(c[0] >= 0 && c[0] < 16 && c[2] >= 0 && c[2] < 16 && c[1] == 151, "clump at " + c[0] + "," + c[2]);
		assertTrue(c[3] > 0);
		Thread.sleep(60);
		StuckClouds.update(world, 4, 4, 30, 0, d, 1, true);
		assertEquals(c[3], StuckClouds.uniformData()[3]);
	}
}
