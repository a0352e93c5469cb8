/*
 * Holds the mod id and the one logger that the other classes write through.
 */
package mobius.dyclouds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod-wide constants. */
public final class DynamicClouds {
    public static final String MOD_ID = "dynamicclouds";
    public static final Logger LOGGER = LoggerFactory.getLogger("DynamicClouds");

    private DynamicClouds() {}
}
