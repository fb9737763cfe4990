/*
 * Serves the tab-separated rows of catalogue.tsv, skipping lines that start with #, from a
 * loopback HTTP server on a free port. For each request, handle decodes all the text after the
 * first '=' as its single argument and logs it. Any request that no branch answers gets 404 with
 * no body.
 */
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the music web API, which can't be had here: a small HTTP server on 127.0.0.1 over
 * the catalogue in catalogue.tsv beside this file. GET /search?q= lists the tracks whose artist or
 * title holds the query, as JSON; /add?id= and /delete?id= change the user's list; /files/ serves
 * the tracks' audio files and covers. Every request is kept in requests.
 */
public class MusicApi {
    public static final File DIR = new File("stubs/webapi/musicapi");

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> tracks = new ArrayList<>();
    private final Set<String> yours = Collections.synchronizedSet(new HashSet<String>());
    private final HttpServer server;

    public MusicApi() throws IOException {
        for (String line : Files.readAllLines(new File(DIR, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            String[] track = line.split("\t");
            tracks.add(track);
            if (track[6].equals("true")) yours.add(track[0]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into the app's "api" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public boolean inList(String id) {
        return yours.contains(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String arg = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        requests.add(path + (query == null ? "" : "?" + arg));
        byte[] body = null;
        if (path.equals("/search")) {
            body = search(arg.toLowerCase(), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/");
        } else if (path.equals("/add") && find(arg) != null) {
            yours.add(arg);
            body = "{\"response\":1}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/delete") && yours.remove(arg)) {
            body = "{\"response\":1}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && new File(DIR, path).isFile()) {
            body = Files.readAllBytes(new File(DIR, path).toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private String[] find(String id) {
        for (String[] track : tracks) if (track[0].equals(id)) return track;
        return null;
    }

    private byte[] search(String query, String files) {
        StringBuilder json = new StringBuilder("[");
        for (String[] t : tracks) {
            if (!(t[1] + " " + t[2]).toLowerCase().contains(query)) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(quote(t[0])).append(",\"artist\":").append(quote(t[1]))
                    .append(",\"title\":").append(quote(t[2])).append(",\"duration\":").append(t[3])
                    .append(",\"url\":").append(quote(files + t[4]))
                    .append(",\"pic\":").append(quote(t[5].equals("none") ? "none" : files + t[5]))
                    .append(",\"your\":").append(yours.contains(t[0])).append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
