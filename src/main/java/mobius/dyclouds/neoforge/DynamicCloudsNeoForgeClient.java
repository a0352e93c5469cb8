/*
 * Client-only mod entry point that installs the NeoForge platform, runs client setup, hooks cloud
 * rendering and per-tick updates onto the game event bus, and supplies a config screen.
 */
package mobius.dyclouds.neoforge;

import mobius.dyclouds.client.DynamicCloudsClient;
import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.gui.ConfigScreens;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "dynamicclouds", dist = Dist.CLIENT)
public final class DynamicCloudsNeoForgeClient {

    public DynamicCloudsNeoForgeClient(IEventBus modBus, ModContainer container) {
        // Installed before anything else in this constructor runs.
        Platform.install(new NeoForgePlatform());
        DynamicCloudsClient.clientInit();
        // Fires for every render-level stage, and the event is not passed on, so renderFromEvent
        // receives no stage information.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) ->
            VoxelCloudRenderer.renderFromEvent());
        // Post runs once at the end of each client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
            DynamicCloudsClient.clientTick(Minecraft.getInstance()));
        // The factory builds the config screen from the parent screen it is given.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (mc, parent) -> ConfigScreens.create(parent));
    }
}
