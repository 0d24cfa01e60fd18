/*
 * Stand-in for the forecast server at http://data.3g.sina.com.cn/oem/dynamic.php, which can't be
 * had here. It answers the app's three requests from its own data file:
 *   ch=weather_moto_info&city=<id>             the forecast that SinaForecastParser reads
 *   ch=weather_moto_search&location=<text>     the cities whose names contain the text
 *   ch=weather_moto_time&location=<id>         the forecast's last_update
 * last_update is the data file's modification time (Hong Kong time), so editing the file publishes
 * a newer forecast; next_time is three hours later. The file is read again for every request.
 *
 * Start: java stubs/ForecastServer.java [data file] (default stubs/forecast-data.txt). It listens
 * on 127.0.0.1 port 80; the app's JVM finds it through -Djdk.net.hosts.file=stubs/hosts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ForecastServer {

    static final ZoneId SERVER_ZONE = ZoneId.of("Asia/Hong_Kong");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int NEXT_UPDATE_HOURS = 3;
    static final int MAX_DELAY_SECONDS = 600;
    static final String[] CONDITIONS = { "", "Medium snow", "Flurries", "Snow showers",
            "Wintry mix", "Rainstorm", "Heavy rain", "Medium rain", "Drizzle", "Showers",
            "Thunderstorms", "Overcast", "Cloudy", "Sunny", "Fog", "Heavy snow" };
    static final String[] LEVELS = { "very low", "low", "medium", "high", "very high" };

    static Path dataFile;

    public static void main(String[] args) throws IOException {
        dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/forecast-data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/oem/dynamic.php", ForecastServer::handle);
        server.start();
        System.out.println("Forecast server stand-in on 127.0.0.1:80, data " + dataFile);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> cities = new LinkedHashMap<>();
        Map<String, List<String[]>> days = new HashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("city")) {
                cities.put(f[1], f[2]);
            } else if (f[0].equals("day")) {
                days.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
            }
        }
        LocalDateTime lastUpdate = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(Files.getLastModifiedTime(dataFile).toMillis()), SERVER_ZONE);
        String ch = query.getOrDefault("ch", "");
        String body = null;
        if (ch.equals("weather_moto_search")) {
            String text = query.getOrDefault("location", "").toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder("<cities>\n");
            for (Map.Entry<String, String> city : cities.entrySet()) {
                if (!text.isEmpty() && city.getValue().toLowerCase(Locale.ROOT).contains(text)) {
                    sb.append("<city>").append(element("name", city.getValue()))
                            .append(element("location_id", city.getKey())).append("</city>\n");
                }
            }
            body = sb.append("</cities>\n").toString();
        } else if (ch.equals("weather_moto_time") && cities.containsKey(query.get("location"))) {
            body = "<weather><last_update>" + lastUpdate.format(TIME) + "</last_update></weather>\n";
        } else if (ch.equals("weather_moto_info") && days.containsKey(query.get("city"))) {
            String id = query.get("city");
            body = forecast(id, cities.get(id), days.get(id), lastUpdate);
        }
        byte[] bytes = (body == null ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String forecast(String id, String name, List<String[]> days, LocalDateTime lastUpdate) {
        StringBuilder sb = new StringBuilder("<weather>\n");
        sb.append(element("last_update", lastUpdate.format(TIME)));
        sb.append(element("next_time", lastUpdate.plusHours(NEXT_UPDATE_HOURS).format(TIME)));
        sb.append(element("max_delay", String.valueOf(MAX_DELAY_SECONDS)));
        sb.append(element("detail_url", "http://data.3g.sina.com.cn/oem/dynamic.php?wm=b004"
                + "&ch=weather_moto_info&city=" + id));
        String city = name.split(",")[0];
        for (int i = 0; i < days.size(); i++) {
            String[] d = days.get(i);
            int exp1 = Integer.parseInt(d[2]), exp2 = Integer.parseInt(d[3]);
            int low = Integer.parseInt(d[4]), high = Integer.parseInt(d[5]);
            boolean wet = exp1 <= 10 || exp2 <= 10;
            // Indexes 1..5: comfort and air conditioning follow the temperature, clothing the
            // cold, and car washing, outdoor work and sports the rain or snow.
            int comfort = level((low + high) / 2, 0, 10, 18, 26);
            int clothing = 6 - level(low, -10, 0, 10, 20);
            int outdoor = wet ? 5 : 1;
            sb.append("<item>\n");
            sb.append(element("obsdate", lastUpdate.toLocalDate().plusDays(i).toString()));
            sb.append(element("daycode", lastUpdate.toLocalDate().plusDays(i).getDayOfWeek()
                    .toString().substring(0, 3)));
            sb.append(element("city_id", id)).append(element("city", city));
            sb.append(element("status1", CONDITIONS[exp1])).append(element("status2", CONDITIONS[exp2]));
            sb.append(element("exp1", d[2])).append(element("exp2", d[3]));
            sb.append(element("figure1", CONDITIONS[exp1])).append(element("figure2", CONDITIONS[exp2]));
            sb.append(element("direction1", d[6])).append(element("direction2", d[8]));
            sb.append(element("power1", d[7])).append(element("power2", d[9]));
            sb.append(element("temperature1", d[4])).append(element("temperature2", d[5]));
            sb.append(element("tgd1", d[4])).append(element("tgd2", d[5]));
            sb.append(element("zwx", d[10])).append(element("pollution", d[11]));
            String[][] indexes = { { "ssd", "" + comfort }, { "ktk", "" + comfort },
                    { "xcz", "" + outdoor }, { "zho", "" + outdoor }, { "diy", "" + outdoor },
                    { "fas", "" + outdoor }, { "chy", "" + clothing } };
            for (String[] index : indexes) {
                sb.append(element(index[0], index[1]));
                sb.append(element(index[0] + "_l", LEVELS[Integer.parseInt(index[1]) - 1]));
            }
            sb.append(element("zwx_l", LEVELS[Integer.parseInt(d[10]) - 1]));
            sb.append(element("pollution_l", LEVELS[Integer.parseInt(d[11]) - 1]));
            sb.append("</item>\n");
        }
        return sb.append("</weather>\n").toString();
    }

    /** 1 below the first bound, 5 from the last one on. */
    static int level(int value, int... bounds) {
        int level = 1;
        for (int bound : bounds) {
            if (value >= bound) level++;
        }
        return level;
    }

    static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
