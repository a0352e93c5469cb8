package mobius.dyclouds.gui;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.MapTiles;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.realweather.WmoWeather;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * "Real Life Weather" region picker: a pannable/zoomable slippy map with a live region box.
 * Drag to pan, scroll to zoom, left-click to place the region centre. Tiles come from {@link MapTiles}.
 */
public final class WeatherMapScreen extends Screen {
    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    private DynamicCloudsConfig cfg;

    private double viewLat, viewLon;  // centre of the view, in degrees
    /**
     * Kept within 2..12 both on load and on every scroll step.
     */
    private int zoom;                 // slippy-map zoom, 2..12

    private int mapX, mapY, mapW, mapH;

    private boolean panning;
    private double pressX, pressY;       // screen position where the current press began
    private boolean movedWhilePressed;   // drag distance exceeded the click threshold this press

    public WeatherMapScreen(Screen parent) {
        super(Component.literal("Real Life Weather - pick a region"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        cfg = DynamicCloudsConfig.get();
        viewLat = cfg.realLifeMapCenterLat;
        viewLon = cfg.realLifeMapCenterLon;
        // Clamped so an out-of-range stored zoom cannot leave the supported range.
        zoom = Math.max(2, Math.min(12, Math.round(cfg.realLifeMapZoom)));

        mapX = 20;
        mapY = 34;
        // 20 px margins at each side. The top margin of 34 leaves room for the title drawn at
        // y=12 and the hint line under it, and the map's bottom edge sits at height - 44, above
        // the readout and buttons.
        mapW = this.width - 40;
        mapH = this.height - 78;

        int by = this.height - 30;
        addRenderableWidget(Button.builder(
                Component.literal(cfg.realLifeWeather ? "Real Life: ON" : "Real Life: OFF"),
                b -> {
                    cfg.realLifeWeather = !cfg.realLifeWeather;
                    b.setMessage(Component.literal(cfg.realLifeWeather ? "Real Life: ON" : "Real Life: OFF"));
                    if (cfg.realLifeWeather) {
                        // Only switching on triggers a fetch. Switching off leaves the last
                        // snapshot in place.
                        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
                    }
                }).bounds(20, by, 110, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            saveView();
            cfg.save();
            onClose();
        }).bounds(this.width - 110, by, 90, 20).build());

        // Fetch weather for the current region right away.
        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
    }

    @Override
    public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        super.render(ctx, mouseX, mouseY, delta);
        // Tiles are 256 px and overhang the viewport, so the scissor clips them. It is disabled
        // before the frame, which sits 1 px outside the map.
        ctx.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        drawTiles(ctx);
        drawRegion(ctx);
        ctx.disableScissor();
        // Frame border so the map edge is crisp.
        ctx.fill(mapX - 1, mapY - 1, mapX + mapW + 1, mapY, 0xFF000000);
        ctx.fill(mapX - 1, mapY + mapH, mapX + mapW + 1, mapY + mapH + 1, 0xFF000000);
        ctx.fill(mapX - 1, mapY, mapX, mapY + mapH, 0xFF000000);
        ctx.fill(mapX + mapW, mapY, mapX + mapW + 1, mapY + mapH, 0xFF000000);

        ctx.drawString(this.font, this.title, mapX, 12, 0xFFFFFFFF, true);
        drawReadout(ctx);
    }

    /** Draw the cached tiles that cover the map viewport at the current view + zoom. */
    private void drawTiles(GuiGraphics ctx) {
        double cPxX = MapTiles.lonToPx(viewLon, zoom);
        double cPxY = MapTiles.latToPx(viewLat, zoom);
        // World-pixel position of the viewport's top-left corner at this zoom, so one world pixel
        // maps to one GUI pixel.
        double originX = cPxX - mapW / 2.0;
        double originY = cPxY - mapH / 2.0;
        // floor, not a cast, so a negative origin starts at the tile before it. For example,
        // originX = -100 gives firstTx = -1, not 0.
        int firstTx = (int) Math.floor(originX / 256.0);
        int firstTy = (int) Math.floor(originY / 256.0);
        // Keep adding tiles while a tile starts before the far edge of the viewport.
        for (int ty = firstTy; ty * 256 < originY + mapH; ty++) {
            for (int tx = firstTx; tx * 256 < originX + mapW; tx++) {
                int sx = (int) Math.round(mapX + tx * 256 - originX);
                int sy = (int) Math.round(mapY + ty * 256 - originY);
                Identifier id = MapTiles.tile(zoom, tx, ty);
                if (id != null) {
                    ctx.blit(RenderPipelines.GUI_TEXTURED, id, sx, sy, 0.0F, 0.0F,
                            256, 256, 256, 256);
                } else {
                    // A placeholder fills the square until MapTiles has the tile.
                    ctx.fill(sx, sy, sx + 256, sy + 256, 0xFF1B2B3A); // loading
                }
            }
        }
    }

    /** Lat/lon to screen position at the current view + zoom. */
    private double screenX(double lon) {
        // Inverse of the click mapping in mouseReleased: offset from the view centre in world
        // pixels.
        return mapX + mapW / 2.0 + (MapTiles.lonToPx(lon, zoom) - MapTiles.lonToPx(viewLon, zoom));
    }

    private double screenY(double lat) {
        return mapY + mapH / 2.0 + (MapTiles.latToPx(lat, zoom) - MapTiles.latToPx(viewLat, zoom));
    }

    /** Draw the sampled weather grid + a yellow outline of the region the clouds render. */
    private void drawRegion(GuiGraphics ctx) {
        // Metres per pixel at this lat/zoom.
        double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(cfg.realLifeLat)) / (1 << zoom);
        // Half the region side in pixels, using the scale at the region centre. A 50 km region at
        // zoom 10 on the equator is 25000 / 152.87, about 164 px.
        double halfPx = (cfg.realLifeRegionKm() * 1000.0 * 0.5) / metersPerPx;
        double cx = screenX(cfg.realLifeLon);
        double cy = screenY(cfg.realLifeLat);
        int x1 = (int) Math.round(cx - halfPx), y1 = (int) Math.round(cy - halfPx);
        int x2 = (int) Math.round(cx + halfPx), y2 = (int) Math.round(cy + halfPx);

        // Overlay the sampled grid so the user sees where the weather actually differs.
        RealWeather.Snapshot snap = RealWeather.latest();
        if (snap != null) {
            // Expects a 5x5 row-major grid in cells(), so it needs at least 25 entries.
            int n = RealWeather.GRID;
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    RealWeather.Sample s = snap.cells()[j * n + i];
                    // Edges come from fractions of the whole box so rounding never accumulates and
                    // neighbouring cells share an edge.
                    int cellX1 = (int) Math.round(x1 + (x2 - x1) * (i / (double) n));
                    int cellX2 = (int) Math.round(x1 + (x2 - x1) * ((i + 1) / (double) n));
                    // Rows count up from y2, so row j = 0 is the southern (bottom) edge of the
                    // box.
                    int cellY2 = (int) Math.round(y2 - (y2 - y1) * (j / (double) n));
                    int cellY1 = (int) Math.round(y2 - (y2 - y1) * ((j + 1) / (double) n));
                    ctx.fill(cellX1, cellY1, cellX2, cellY2, cellColor(s));
                }
            }
        }

        // Drawn after the cells so the outline stays on top. Each edge is 1 px inside the box.
        int border = 0xFFFFE000;
        ctx.fill(x1, y1, x2, y1 + 1, border);
        ctx.fill(x1, y2 - 1, x2, y2, border);
        ctx.fill(x1, y1, x1 + 1, y2, border);
        ctx.fill(x2 - 1, y1, x2, y2, border);
    }

    /** Cell colour in the region preview: blue with precipitation, otherwise white by cloud cover. */
    private static int cellColor(RealWeather.Sample s) {
        // Colours are ARGB with alpha in the top byte. Rain alpha runs from 100 to 230, so 2.5 mm
        // gives 165.
        if (s.precipMm() > 0.05f) {
            int a = (int) (100 + Math.min(1f, s.precipMm() / 5f) * 130); // heavier rain = more opaque
            return (a << 24) | 0x3080FF;
        }
        // Cloud alpha runs from 0 to 150, so 40 % cover gives 60.
        int a = (int) (Math.min(1f, s.cloudTotal()) * 150);              // overcast = faint white tint
        return (a << 24) | 0xFFFFFF;
    }

    private void drawReadout(GuiGraphics ctx) {
        RealWeather.Snapshot snap = RealWeather.latest();
        String line;
        // The fetching text appears only when nothing has arrived yet. An older snapshot keeps
        // showing during a refresh.
        if (RealWeather.isFetching() && snap == null) {
            line = "Fetching live weather...";
        } else if (snap == null) {
            String err = RealWeather.lastError();
            line = "No data" + (err != null ? " (" + err + ")" : "") + " - falls back to internal weather";
        } else {
            RealWeather.Sample c = snap.center();
            line = String.format(
                    "%.3f, %.3f  |  %s  |  %.0f%% cloud  |  %.0f m/s  |  %.0f\u00B0C  |  region %.0f km",
                    cfg.realLifeLat, cfg.realLifeLon, WmoWeather.describe(c),
                    c.cloudTotal() * 100f, c.windSpeed(), c.tempC(), cfg.realLifeRegionKm());
        }
        ctx.drawString(this.font, Component.literal(line), mapX, mapY + mapH + 4, 0xFFB0D0FF, true);
        ctx.drawString(this.font, Component.literal("Drag to pan, scroll to zoom, click to place the region centre"),
                mapX, mapY - 11, 0xFF8090A0, true);
    }

    // ---- Input ----

    private boolean inMap(double mx, double my) {
        // Half-open bounds match the scissor and fill extents.
        return mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mx = click.x(), my = click.y();
        // Only a left press inside the map starts a pan. Other presses reach the buttons.
        if (click.button() == 0 && inMap(mx, my)) {
            panning = true;
            pressX = mx;
            pressY = my;
            movedWhilePressed = false; // mouseReleased tells a click apart from a drag
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Track total drag distance from the press so a drag is not taken for a click.
        if (panning) {
            double mx = click.x(), my = click.y();
            // Distance is measured from the press point on each axis, with a 3 px tolerance.
            if (Math.abs(mx - pressX) > 3.0 || Math.abs(my - pressY) > 3.0) {
                movedWhilePressed = true;
            }
            // Panning works in world pixels so the map follows the cursor one-to-one at every
            // zoom.
            double cPxX = MapTiles.lonToPx(viewLon, zoom) - dx; // drag right -> move map right
            double cPxY = MapTiles.latToPx(viewLat, zoom) - dy;
            // The clamps stop the view at the edges instead of wrapping. ±85 stays inside the Web
            // Mercator latitude range.
            viewLon = clampLon(MapTiles.pxToLon(cPxX, zoom));
            viewLat = clampLat(MapTiles.pxToLat(cPxY, zoom));
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double mx = click.x(), my = click.y();
        if (click.button() == 0 && panning) {
            panning = false;
            // A press inside the map that was never dragged is a click: recentre the region there.
            if (!movedWhilePressed && inMap(mx, my)) {
                // Screen position converted back to lat/lon through world pixels at the current
                // zoom.
                double px = MapTiles.lonToPx(viewLon, zoom) + (mx - (mapX + mapW / 2.0));
                double py = MapTiles.latToPx(viewLat, zoom) + (my - (mapY + mapH / 2.0));
                cfg.realLifeLon = clampLon(MapTiles.pxToLon(px, zoom));
                cfg.realLifeLat = clampLat(MapTiles.pxToLat(py, zoom));
                // The new centre goes into cfg at once but is written to disk only on close.
                RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
            }
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horiz, double vert) {
        if (inMap(mx, my) && vert != 0) {
            // One zoom step per scroll event, whatever the scroll amount.
            int nz = Math.max(2, Math.min(12, zoom + (vert > 0 ? 1 : -1)));
            if (nz != zoom) {
                // Keep the cursor's point anchored while zooming.
                double lonUnder = MapTiles.pxToLon(MapTiles.lonToPx(viewLon, zoom) + (mx - (mapX + mapW / 2.0)), zoom);
                double latUnder = MapTiles.pxToLat(MapTiles.latToPx(viewLat, zoom) + (my - (mapY + mapH / 2.0)), zoom);
                zoom = nz;
                double newCx = MapTiles.lonToPx(lonUnder, zoom) - (mx - (mapX + mapW / 2.0));
                double newCy = MapTiles.latToPx(latUnder, zoom) - (my - (mapY + mapH / 2.0));
                viewLon = clampLon(MapTiles.pxToLon(newCx, zoom));
                viewLat = clampLat(MapTiles.pxToLat(newCy, zoom));
            }
            // Consumed even at the zoom limits.
            return true;
        }
        return super.mouseScrolled(mx, my, horiz, vert);
    }

    private static double clampLon(double lon) {
        return Math.max(-179.9, Math.min(179.9, lon));
    }

    private static double clampLat(double lat) {
        return Math.max(-85.0, Math.min(85.0, lat));
    }

    private void saveView() {
        cfg.realLifeMapCenterLat = viewLat;
        cfg.realLifeMapCenterLon = viewLon;
        cfg.realLifeMapZoom = zoom;
    }

    @Override
    public void onClose() {
        // Runs on Escape as well as Done, so the view and config are always saved.
        saveView();
        cfg.save();
        this.minecraft.setScreen(parent);
    }
}
