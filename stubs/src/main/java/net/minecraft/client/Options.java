// Stand-in for Minecraft's Options: render distance and clouds, with the game's cloud rule.
package net.minecraft.client;

public class Options {
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /**
     * Stored value only; the game caps it by the server's.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    /** The stored setting, but no clouds below a render distance of 4 chunks. */
    public CloudStatus getCloudsType() {
        return getEffectiveRenderDistance() >= 4 ? cloudStatus.get() : CloudStatus.OFF;
    }
}
