// Stand-in for NeoForge's RenderLevelStageEvent: fired by the level renderer after the terrain.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * This stub carries no stage or render state, unlike NeoForge's event, which reports the stage
 * being rendered.
 */
public class RenderLevelStageEvent extends Event {
}
