package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather service (not a real one): a small HTTP server on loopback that the
 * app's LocationHelper asks. GET /weather?lat=..&lon=..[&time=epoch seconds] answers
 * {"place":..,"current":STEP,"forecast":[6 STEPs, one each following hour]}, a STEP being
 * {"time":..,"temp":°C,"condition":"clear|cloudy|rain|snow|thunderstorm","day":true|false}.
 * Nothing is canned: the temperature comes from latitude, season and local solar hour, the
 * condition from location and time. Run: java -cp target/classes weatherservice.WeatherServer 8089
 */
public class WeatherServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("weather stand-in on http://127.0.0.1:" + port);
    }

    /** Starts the server on loopback; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", WeatherServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int status = 200;
        String body;
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            long time = query.containsKey("time") ? Long.parseLong(query.get("time")) : System.currentTimeMillis() / 1000;
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new IllegalArgumentException("out of range");
            }
            StringBuilder forecast = new StringBuilder();
            for (int i = 1; i <= 6; i++) {
                forecast.append(i > 1 ? "," : "").append(step(lat, lon, time + i * 3600L));
            }
            body = String.format(Locale.ROOT, "{\"place\":\"%.2f°%s %.2f°%s\",\"current\":%s,\"forecast\":[%s]}",
                    Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W", step(lat, lon, time), forecast);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"lat and lon are required numbers\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The weather at a place and time. */
    static String step(double lat, double lon, long time) {
        double solarHour = ((time / 3600.0 + lon / 15.0) % 24 + 24) % 24;
        double dayOfYear = (time / 86400.0) % 365.25;
        // 1 at the northern midsummer (about day 172), -1 at midwinter; mirrored south of the equator.
        double season = Math.cos(2 * Math.PI * (dayOfYear - 172) / 365.25) * Math.signum(lat);
        double temp = 30 - 0.4 * Math.abs(lat)            // warm equator, cold poles
                + 0.14 * Math.abs(lat) * season            // summer and winter, stronger far from the equator
                + 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24); // warmest at 15:00 solar time
        // Weather systems drift slowly over places: a smooth cloudiness between 0 and 1.
        double clouds = 0.5 + 0.25 * Math.sin(lat * 0.9 + time / 3600.0 / 5) + 0.25 * Math.sin(lon * 0.7 - time / 3600.0 / 11);
        String condition;
        if (clouds < 0.4) {
            condition = "clear";
        } else if (clouds < 0.65) {
            condition = "cloudy";
        } else if (temp < 1) {
            condition = "snow";
        } else if (clouds > 0.88 && temp > 18) {
            condition = "thunderstorm";
        } else {
            condition = "rain";
        }
        boolean day = solarHour >= 6 && solarHour < 18;
        return String.format(Locale.ROOT, "{\"time\":%d,\"temp\":%.1f,\"condition\":\"%s\",\"day\":%b}",
                time, temp, condition, day);
    }
}
