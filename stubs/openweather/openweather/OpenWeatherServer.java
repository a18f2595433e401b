/*
 * Stand-in for OpenWeather's current-weather endpoint, GET /data/2.5/weather?lat=..&lon=..&units=..,
 * for runs and tests on this machine: the JDK's HttpServer on a loopback port. It is started with a
 * table of places, one a line: "lat,lon,temperature in Celsius,condition id,description". Each
 * request gets the weather of the place nearest to lat/lon, in the units asked for (imperial:
 * Fahrenheit, metric: Celsius, anything else: Kelvin), as JSON with weather[0].id,
 * weather[0].description and main.temp. A request without a numeric lat or lon gets 400.
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherServer {

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public OpenWeatherServer(String table) throws IOException {
        for (String line : table.split("\n")) {
            if (!line.trim().isEmpty()) {
                places.add(line.trim().split("\\s*,\\s*", 5));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    /** The address to give the app's weatherUrl setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Any appid is ignored here; OpenWeather answers 401 without a valid key.
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        double lat;
        double lon;
        // Any numeric lat or lon is accepted here, even out of range, which OpenWeather rejects
        // with 400.
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
            return;
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        double celsius = Double.parseDouble(nearest[2]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32
                : units.equals("metric") ? celsius : celsius + 273.15;
        String description = nearest.length > 4 ? nearest[4].replace("\\", "\\\\").replace("\"", "\\\"") : "";
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"cod\":200}",
                nearest[1], nearest[0], Integer.parseInt(nearest[3]), description, temp));
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
