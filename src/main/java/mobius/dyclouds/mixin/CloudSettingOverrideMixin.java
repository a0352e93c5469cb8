package mobius.dyclouds.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * While the mod and shader cloud support are both enabled, {@code getCloudsType} reports the
 * stored cloud setting directly; otherwise the original method runs.
 */
@Mixin(value = Options.class, priority = 1000)
public abstract class CloudSettingOverrideMixin {
    @Shadow @Final private OptionInstance<CloudStatus> cloudStatus;

    /**
     * WrapMethod wraps the whole method body. original.call() runs the unmodified behaviour.
     */
    @WrapMethod(method = "getCloudsType")
    private CloudStatus dynamicclouds$overrideCloudsType(Operation<CloudStatus> original) {
        var cfg = DynamicCloudsConfig.get();
        if (cfg.enabled && cfg.shaderSupport) {
            // Returns the raw option value, skipping whatever the original method applies on top
            // of it.
            return this.cloudStatus.get(); // stored user setting
        }
        return original.call();
    }
}
