package mobius.dyclouds.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's config screen: toggles for the boolean settings, cycles for the two enums and the way
 * into the region map. Numbers are edited in the JSON file.
 */
public final class ConfigScreens {
    private ConfigScreens() {
    }

    public static Screen create(Screen parent) {
        return new ConfigScreen(parent);
    }

    private static final class ConfigScreen extends Screen {
        private final Screen parent;
        private DynamicCloudsConfig cfg;
        private int slot;          // next grid cell, filled row by row over two columns
        private int colW, top;

        ConfigScreen(Screen parent) {
            super(Component.literal("Dynamic Clouds Settings"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            cfg = DynamicCloudsConfig.get();
            slot = 0;
            // Two columns of up to 200 px with a 10 px gap; eight rows of 22 px below the title,
            // then Done. At 427x240 the grid starts at y=30 and Done ends at y=232.
            colW = Math.min(200, (this.width - 50) / 2);
            top = Math.max(30, this.height / 2 - 100);

            toggle("Enabled", () -> cfg.enabled, v -> cfg.enabled = v);
            toggle("Shader Support", () -> cfg.shaderSupport, v -> cfg.shaderSupport = v);
            toggle("Weather", () -> cfg.weatherEnabled, v -> cfg.weatherEnabled = v);
            toggle("Dynamic Weather", () -> cfg.dynamicWeather, v -> cfg.dynamicWeather = v);
            toggle("Realistic Mode", () -> cfg.realisticMode, v -> cfg.realisticMode = v);
            toggle("Smooth Transitions", () -> cfg.smoothTransitions, v -> cfg.smoothTransitions = v);
            toggle("Clear Above Clouds", () -> cfg.aboveCloudsClear, v -> cfg.aboveCloudsClear = v);
            toggle("Dynamic Cloud Distance", () -> cfg.dynamicCloudDistance, v -> cfg.dynamicCloudDistance = v);
            toggle("Weather Fog", () -> cfg.weatherFog, v -> cfg.weatherFog = v);
            toggle("Fog In Clouds", () -> cfg.fogInClouds, v -> cfg.fogInClouds = v);
            toggle("Terrain Interaction", () -> cfg.terrainInteraction, v -> cfg.terrainInteraction = v);
            toggle("Cloud Shadows", () -> cfg.cloudShadows, v -> cfg.cloudShadows = v);
            toggle("Real Life Weather", () -> cfg.realLifeWeather, v -> cfg.realLifeWeather = v);
            cycle("Weather Mode", WeatherMode.values(), () -> cfg.weatherMode, v -> cfg.weatherMode = v);
            cycle("Preview", ShapeType.values(), () -> cfg.previewType, v -> cfg.previewType = v);
            add(Component.literal("Real Life Weather Map..."),
                    b -> this.minecraft.setScreen(new WeatherMapScreen(this)));

            addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                    .bounds(this.width / 2 - 100, top + 8 * 22 + 6, 200, 20).build());
        }

        private void toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
            add(Component.literal(label + (get.getAsBoolean() ? ": ON" : ": OFF")), b -> {
                set.accept(!get.getAsBoolean());
                b.setMessage(Component.literal(label + (get.getAsBoolean() ? ": ON" : ": OFF")));
            });
        }

        private <E extends Enum<E>> void cycle(String label, E[] values, Supplier<E> get, Consumer<E> set) {
            add(Component.literal(label + ": " + get.get().name()), b -> {
                set.accept(values[(get.get().ordinal() + 1) % values.length]);
                b.setMessage(Component.literal(label + ": " + get.get().name()));
            });
        }

        private void add(Component message, Button.OnPress onPress) {
            int x = this.width / 2 + (slot % 2 == 0 ? -colW - 5 : 5);
            int y = top + (slot / 2) * 22;
            slot++;
            addRenderableWidget(Button.builder(message, onPress).bounds(x, y, colW, 20).build());
        }

        @Override
        public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
            super.render(ctx, mouseX, mouseY, delta);
            ctx.drawCenteredString(this.font, this.title, this.width / 2, top - 18, 0xFFFFFFFF);
        }

        @Override
        public void onClose() {
            // Escape saves as well as Done, like the map screen.
            cfg.save();
            this.minecraft.setScreen(parent);
        }
    }
}
