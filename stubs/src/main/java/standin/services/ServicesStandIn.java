// Stand-in for the outside services (the forecast service and the map tile server), on loopback.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * {@code /v1/forecast}: current conditions for one or many comma-separated coordinates, computed
 * from a smooth field of the coordinates and the hour. {@code /tiles/z/x/y.png}: a graticule tile.
 */
public final class ServicesStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/v1/forecast", ServicesStandIn::forecast);
        s.createContext("/tiles/", ServicesStandIn::tile);
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]));
        System.out.println("Services stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /**
     * Open-Meteo reads the current parameter to choose its variables and also sends elevation,
     * timezone and current_units fields. This stub ignores every parameter except latitude,
     * longitude and wind_speed_unit, and it always returns the same fixed set of current values.
     */
    private static void forecast(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String[] lats = q.getOrDefault("latitude", "").split(",");
        String[] lons = q.getOrDefault("longitude", "").split(",");
        if (lats.length != lons.length) {
            send(ex, 400, "application/json", error("Parameter 'latitude' and 'longitude' must have the same number of elements"));
            return;
        }
        // The time is cut to the whole hour even though interval says 900. Open-Meteo's current
        // values step every 15 minutes, so its time can also end in :15, :30 or :45.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        double hour = now.toEpochSecond(ZoneOffset.UTC) / 3600.0;
        boolean ms = "ms".equals(q.get("wind_speed_unit"));
        StringBuilder sb = new StringBuilder(lats.length > 1 ? "[" : "");
        for (int i = 0; i < lats.length; i++) {
            double lat, lon;
            try {
                lat = Double.parseDouble(lats[i]);
                lon = Double.parseDouble(lons[i]);
            } catch (NumberFormatException e) {
                send(ex, 400, "application/json", error("Cannot parse coordinate '" + lats[i] + "," + lons[i] + "'"));
                return;
            }
            if (!(lat >= -90 && lat <= 90) || !(lon >= -180 && lon <= 180)) {
                send(ex, 400, "application/json", error(!(lat >= -90 && lat <= 90)
                        ? "Latitude must be in range of -90 to 90\u00B0. Given: " + lat + "."
                        : "Longitude must be in range of -180 to 180\u00B0. Given: " + lon + "."));
                return;
            }
            if (i > 0) sb.append(',');
            sb.append(current(lat, lon, hour, now.toString(), ms));
        }
        send(ex, 200, "application/json", sb.append(lats.length > 1 ? "]" : "").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One point's answer from a smooth field of place and hour: moisture m drives cloud, rain and storms. */
    private static String current(double lat, double lon, double h, String time, boolean ms) {
        double m = 0.5 + 0.3 * Math.sin(lat * 0.12 + h * 0.11) * Math.cos(lon * 0.09 - h * 0.07)
                + 0.2 * Math.sin((lat + lon) * 0.05 + h * 0.05)
                + 0.15 * Math.cos((2 * lat - lon) * 0.07 + h * 0.03)
                + 0.1 * Math.sin(lat * 6.0 + lon * 4.0 + h * 0.4) * Math.cos(lon * 5.0 - lat * 3.0)
                + 0.08 * Math.sin(lat * 37.0 - lon * 29.0 + h * 0.9);
        double temp = 30 * Math.cos(Math.toRadians(lat)) - 5 - 4 * m
                + 6 * Math.sin((h / 24.0 + lon / 360.0) * 2 * Math.PI);
        double precip = m > 0.8 ? (m - 0.8) * 20 : 0;
        double wind = 3 + 6 * (1 + Math.sin(lat * 0.08 - h * 0.02) * Math.cos(lon * 0.06)) + (m > 0.95 ? (m - 0.95) * 80 : 0);
        double dir = ((270 + 60 * Math.sin(lat * 0.1) + 40 * Math.cos(lon * 0.07 + h * 0.1)) % 360 + 360) % 360;
        int code;
        // Only these WMO codes ever occur here. Open-Meteo can also return fog, moderate or dense
        // drizzle, freezing drizzle or rain, showers and code 99, none of which this stub sends.
        if (m >= 0.93 && temp > 5) code = m >= 1.0 ? 96 : 95;
        else if (m >= 0.8) code = temp < 0 ? (precip < 1.5 ? 71 : precip < 3 ? 73 : 75)
                : precip < 0.5 ? 51 : precip < 1.5 ? 61 : precip < 3 ? 63 : 65;
        else code = m < 0.1 ? 0 : m < 0.4 ? 1 : m < 0.65 ? 2 : 3;
        // The requested coordinates are echoed back as given, to four decimal places. Open-Meteo
        // instead answers with the coordinates of the grid cell it used, which usually differ
        // slightly.
        return String.format(Locale.ROOT, "{\"latitude\":%.4f,\"longitude\":%.4f,\"current\":{\"time\":\"%s\","
                        + "\"interval\":900,\"temperature_2m\":%.1f,\"precipitation\":%.2f,\"weather_code\":%d,"
                        + "\"cloud_cover\":%d,\"wind_speed_10m\":%.1f,\"wind_direction_10m\":%d}}",
                lat, lon, time, temp, precip, code, Math.round(Math.max(0, Math.min(1, m)) * 100),
                ms ? wind : wind * 3.6, Math.round(dir) % 360);
    }

    private static byte[] error(String reason) {
        String r = reason.replace("\\", "\\\\").replace("\"", "\\\"");
        return ("{\"error\":true,\"reason\":\"" + r + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** A 256 px graticule tile: lines at a step fitting the zoom, labelled in degrees. */
    private static void tile(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/tiles/".length()).replace(".png", "").split("/");
        int z, x, y;
        try {
            z = Integer.parseInt(p[0]);
            x = Integer.parseInt(p[1]);
            y = Integer.parseInt(p[2]);
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double n = 1 << z;
        if (z < 0 || z > 19 || x < 0 || y < 0 || x >= n || y >= n) {
            send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double lon0 = x / n * 360 - 180, lon1 = (x + 1) / n * 360 - 180;
        double lat0 = lat(y / n), lat1 = lat((y + 1) / n);
        double step = 90;
        for (double s : new double[] {90, 30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001}) {
            step = s;
            if (s <= (lon1 - lon0) / 2) break;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xDCE6D2));
        g.fillRect(0, 0, 256, 256);
        String f = "%." + Math.max(0, (int) Math.ceil(-Math.log10(step))) + "f";
        for (double v = Math.ceil(lon0 / step) * step; v < lon1; v += step) {
            int px = (int) Math.round((v - lon0) / (lon1 - lon0) * 256);
            g.setColor(Math.abs(v) < step / 2 ? Color.RED : new Color(0x6C7FA0));
            g.drawLine(px, 0, px, 255);
            g.setColor(Color.DARK_GRAY);
            g.drawString(String.format(Locale.ROOT, f, Math.abs(v)) + (v < 0 ? "W" : "E"), px + 2, 250);
        }
        for (double v = Math.ceil(lat1 / step) * step; v < lat0; v += step) {
            double r = Math.toRadians(v);
            int py = (int) Math.round(((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n - y) * 256);
            g.setColor(Math.abs(v) < step / 2 ? Color.RED : new Color(0x6C7FA0));
            g.drawLine(0, py, 255, py);
            g.setColor(Color.DARK_GRAY);
            g.drawString(String.format(Locale.ROOT, f, Math.abs(v)) + (v < 0 ? "S" : "N"), 2, py - 2);
        }
        String id = z + "/" + x + "/" + y;
        g.drawString(id, 252 - g.getFontMetrics().stringWidth(id), 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static double lat(double yFrac) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * yFrac))));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
