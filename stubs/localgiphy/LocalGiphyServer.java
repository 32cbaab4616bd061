// Stand-in for the Giphy API server (api.giphy.com), which can't be had here: a small HTTP server on the
// loopback interface that answers /v1/gifs/trending, /v1/gifs/search (q, rating, limit, offset) and
// /v1/gifs/<id> (api_key required) from a folder of GIFs and serves the files under /media/. A GIF's rating is the name
// of its subfolder (g, pg, pg-13, r; a file at the top is g); its id is the file name without ".gif",
// its title and tags the words of that name; trending lists the newest first, a search those whose
// name holds every word of q. The address comes from the setting "giphy.api.url" (a system property,
// filled by start() when not given); the folder from "giphy.folder", else local-giphy beside the app's data.
package localgiphy;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import localdrive.LocalDriveServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LocalGiphyServer {
    public static final String URL_SETTING = "giphy.api.url";
    public static final String FOLDER_SETTING = "giphy.folder";
    private static final List<String> RATINGS = Arrays.asList("g", "pg", "pg-13", "r");

    private static LocalGiphyServer running;

    private final HttpServer server;
    private volatile File folder;

    private LocalGiphyServer(URI root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), root == null ? 0 : root.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process (unless the setting names another server) and returns its address. */
    public static synchronized String start(Context context) {
        String folderSetting = System.getProperty(FOLDER_SETTING);
        File folder = folderSetting != null ? new File(folderSetting) : new File(context.getFilesDir().getParentFile(), "local-giphy");
        String root = System.getProperty(URL_SETTING);
        try {
            if (running == null && (root == null || URI.create(root).getHost().equals("127.0.0.1"))) {
                running = new LocalGiphyServer(root != null ? URI.create(root) : null);
                if (root == null) {
                    System.setProperty(URL_SETTING, "http://127.0.0.1:" + running.server.getAddress().getPort() + "/");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (running != null) {
            running.folder = folder;
        }
        return System.getProperty(URL_SETTING);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = LocalDriveServer.query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                File file = new File(folder, path.substring("/media/".length()));
                if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            boolean trending = path.equals("/v1/gifs/trending");
            if (!path.startsWith("/v1/gifs/")) {
                send(exchange, 404, "application/json", error(404, "Not Found"));
            } else if (query.getOrDefault("api_key", "").isEmpty()) {
                send(exchange, 401, "application/json", error(401, "No API key found in request"));
            } else if (trending || path.equals("/v1/gifs/search")) {
                send(exchange, 200, "application/json", answer(exchange, trending ? null : query.getOrDefault("q", ""), query));
            } else {
                String id = path.substring("/v1/gifs/".length());
                File found = null;
                for (File file : gifs()) {
                    if (idOf(file).equals(id)) found = file;
                }
                if (found == null) {
                    send(exchange, 404, "application/json", error(404, "Not Found"));
                } else {
                    send(exchange, 200, "application/json", new JSONObject().put("data", gif(exchange, found))
                            .put("meta", new JSONObject().put("status", 200).put("msg", "OK")).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Every GIF of the folder: at its top and in the rating subfolders. */
    private List<File> gifs() {
        List<File> gifs = new ArrayList<>();
        for (String dir : Arrays.asList("", "g", "pg", "pg-13", "r")) {
            File[] files = new File(folder, dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().toLowerCase(Locale.ROOT).endsWith(".gif")) {
                    gifs.add(files[i]);
                }
            }
        }
        return gifs;
    }

    private byte[] answer(HttpExchange exchange, String q, Map<String, String> query) throws JSONException {
        String rating = query.get("rating");
        int allowed = rating == null ? RATINGS.size() : RATINGS.indexOf(rating);
        List<File> found = new ArrayList<>();
        for (File file : gifs()) {
            if (RATINGS.indexOf(ratingOf(file)) <= allowed && matches(words(file), q)) {
                found.add(file);
            }
        }
        // Search results come newest first by file time too, rather than by Giphy's own ranking.
        found.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int offset = Math.max(0, parseInt(query.get("offset"), 0));
        int limit = Math.max(1, parseInt(query.get("limit"), 25));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            data.put(gif(exchange, found.get(i)));
        }
        // Giphy's meta also carries a response_id; this one has only status and msg.
        return new JSONObject()
                .put("data", data)
                .put("pagination", new JSONObject().put("total_count", found.size()).put("count", data.length()).put("offset", offset))
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK"))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject gif(HttpExchange exchange, File file) throws JSONException {
        String relative = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        List<String> words = words(file);
        // A Giphy GIF object also has fields such as url, slug and import_datetime and many
        // renditions (fixed_height, downsized, preview and more) with their sizes; here there is
        // only images.original.url, pointing back at this server's /media/ path over plain http
        // instead of Giphy's media hosts.
        return new JSONObject()
                .put("type", "gif")
                .put("id", idOf(file))
                .put("title", String.join(" ", words))
                .put("rating", ratingOf(file))
                .put("tags", new JSONArray(words))
                .put("images", new JSONObject().put("original", new JSONObject()
                        .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + encodePath(relative))));
    }

    private String ratingOf(File file) {
        return file.getParentFile().equals(folder) ? "g" : file.getParentFile().getName();
    }

    private static String idOf(File file) {
        return file.getName().substring(0, file.getName().length() - ".gif".length());
    }

    private static List<String> words(File file) {
        List<String> words = new ArrayList<>();
        for (String word : idOf(file).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    private static boolean matches(List<String> words, String q) {
        if (q == null) return true;
        for (String word : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !words.contains(word)) return false;
        }
        return true;
    }

    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (out.length() > 0) out.append('/');
            out.append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return out.toString();
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] error(int status, String message) {
        return ("{\"meta\":{\"status\":" + status + ",\"msg\":" + JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
