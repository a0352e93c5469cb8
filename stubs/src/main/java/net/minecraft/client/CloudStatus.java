// Stand-in for Minecraft's CloudStatus option values.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
