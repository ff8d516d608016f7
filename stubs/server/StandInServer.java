// Stand-in for the servers that the app calls and that can't be had here: the BTS list server
// (BTS_FILTER_URL) and the two DataWave portal pages read by the SNR and cell data jobs.
// It answers from bts.txt (name;lat;lon;tech) and radios.txt
// (mac;site;lat;lon;snr down;snr up;ethernet status;1 plugged in, 0 unplugged) beside it.
// Start it from the project's root: java stubs/server/StandInServer.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves three paths on the loopback address from two tables, each loaded once at class load and
 * keyed by its line's first field. The BTS list returns each site within 50 km of the where
 * query's latitude,longitude as one semicolon-joined line, with no login. The two portal pages
 * answer 401 unless a fixed Basic login is sent. The SNR page gives snr=NP for an unknown or
 * unplugged radio, and the cell page works out its distance from the radio's and its site's
 * coordinates.
 */
public class StandInServer {
    static final String USERNAME = "tecnico";
    static final String PASSWORD = "segreta";

    static final Map<String, String[]> sites = read("bts.txt");
    static final Map<String, String[]> radios = read("radios.txt");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/eolodroid/v2/bts_filter.php", ex -> {
            String[] where = param(ex, "where").split(",");
            StringBuilder out = new StringBuilder();
            for (String[] site : sites.values()) {
                if (km(Double.parseDouble(where[0]), Double.parseDouble(where[1]), site[1], site[2]) <= 50) {
                    out.append(String.join(";", site)).append('\n');
                }
            }
            reply(ex, 200, out.toString());
        });
        server.createContext("/Common/snmp.manager.asp", ex -> {
            String[] radio = radios.get(param(ex, "id"));
            if (!authorized(ex)) {
                reply(ex, 401, "");
            } else {
                reply(ex, 200, radio == null || radio[7].equals("0") ? "snr=NP" : "snr=" + radio[4]);
            }
        });
        server.createContext("/eolo/snapShot/check.snr.asp", ex -> {
            String[] radio = radios.get(param(ex, "mac"));
            if (!authorized(ex)) {
                reply(ex, 401, "");
            } else if (radio == null) {
                reply(ex, 404, "");
            } else {
                String[] site = sites.get(radio[1]);
                long metres = Math.round(km(Double.parseDouble(radio[2]), Double.parseDouble(radio[3]), site[1], site[2]) * 1000);
                reply(ex, 200, "<table>\n"
                        + "<tr><td>Distanza dalla BTS:</td><td>" + metres + " m</td></tr>\n"
                        + "<tr><td>SNR UpLink:</td><td>" + radio[5] + " dB</td></tr>\n"
                        + "<tr><td>Cella associata:</td><td>" + radio[1] + "</td></tr>\n"
                        + "<tr><td width=\"100\">Ethernet Status:</td><td>" + radio[6] + "</td></tr>\n"
                        + "</table>\n");
            }
        });
        server.start();
    }

    static Map<String, String[]> read(String file) {
        Map<String, String[]> rows = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of("stubs/server", file))) {
                if (!line.isBlank()) {
                    rows.put(line.split(";")[0], line.split(";"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static String param(HttpExchange ex, String name) {
        for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    static boolean authorized(HttpExchange ex) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (USERNAME + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** Great-circle distance in km between a point and a site's latitude and longitude. */
    static double km(double lat, double lon, String siteLat, String siteLon) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(siteLat));
        double dLat = la2 - la1, dLon = Math.toRadians(Double.parseDouble(siteLon) - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
