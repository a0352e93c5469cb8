// Stand-in for Minecraft's MouseButtonEvent: a press, release or drag at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
