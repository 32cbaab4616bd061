// Stand-in for the Google Drive server (Drive v3 REST), which can't be had here: a small HTTP server on
// the loopback interface that keeps the signed-in local account's files in a folder and serves the calls
// the app's Drive client makes: files.list (q with name/mimeType clauses), files.create (metadata only,
// multipart and resumable upload), files.get with alt=media (also in byte ranges) and files.delete.
// The client's root URL comes from the setting "drive.root.url" (a system property), which start() fills
// when it is not given; the folder comes from "drive.folder", or lies beside the app's own data.
package localdrive;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalDriveServer {
    public static final String ROOT_URL_SETTING = "drive.root.url";
    public static final String FOLDER_SETTING = "drive.folder";

    private static LocalDriveServer running;

    private volatile File folder;
    private volatile String token;
    private final HttpServer server;

    private LocalDriveServer(URI root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), root == null ? 0 : root.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per process; it then serves the local account with this token and its
     * folder. Returns the root URL.
     */
    public static synchronized String start(Context context, String token) {
        try {
            if (running == null) {
                String root = System.getProperty(ROOT_URL_SETTING);
                running = new LocalDriveServer(root != null ? URI.create(root) : null);
                if (root == null) {
                    System.setProperty(ROOT_URL_SETTING, "http://127.0.0.1:" + running.server.getAddress().getPort() + "/");
                }
            }
            String folder = System.getProperty(FOLDER_SETTING);
            running.folder = folder != null ? new File(folder) : new File(context.getFilesDir().getParentFile(), "local-drive");
            running.folder.mkdirs();
            running.token = token;
            return System.getProperty(ROOT_URL_SETTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Accepts only the exact token last given to start(); Drive itself checks an OAuth
            // access token with its authorization server, so scopes and expiry play no part here.
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error(401, "Invalid Credentials"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JSONObject created = create(new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)), null);
                // The fields parameter is never read, so responses carry the whole stored
                // metadata, where Drive returns only kind, id, name and mimeType unless fields
                // asks for more.
                send(exchange, 200, created.toString());
            } else if (path.equals("/upload/drive/v3/files")) {
                upload(exchange, query);
            } else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                if (!meta(id).exists()) {
                    send(exchange, 404, error(404, "File not found: " + id));
                } else if (method.equals("DELETE")) {
                    meta(id).delete();
                    content(id).delete();
                    exchange.sendResponseHeaders(204, -1);
                } else if ("media".equals(query.get("alt"))) {
                    download(exchange, id);
                } else {
                    // Any method other than DELETE on a file id lands here, so a PATCH returns the
                    // stored metadata unchanged instead of updating it as Drive's files.update
                    // does.
                    send(exchange, 200, readMeta(id).toString());
                }
            } else {
                send(exchange, 404, error(404, "Not found"));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        Map<String, String> clauses = new HashMap<>();
        // Only field = 'value' clauses count, all of them ANDed whatever joins them, and a
        // repeated field keeps only its last value (name = 'a' or name = 'b' matches only b);
        // Drive terms such as contains, !=, not, 'x' in parents or an unquoted trashed = false are
        // skipped and filter nothing.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'").matcher(query.getOrDefault("q", ""));
        while (m.find()) {
            clauses.put(m.group(1), m.group(2).replace("\\'", "'").replace("\\\\", "\\"));
        }
        JSONArray files = new JSONArray();
        File[] entries = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (entries != null) {
            for (File entry : entries) {
                JSONObject file = new JSONObject(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
                boolean match = true;
                for (Map.Entry<String, String> clause : clauses.entrySet()) {
                    match &= clause.getValue().equals(file.optString(clause.getKey(), null));
                }
                if (match) files.put(file);
            }
        }
        // Every match comes back in one response with no nextPageToken; pageSize, pageToken and
        // orderBy are ignored.
        send(exchange, 200, new JSONObject().put("files", files).toString());
    }

    private JSONObject create(JSONObject metadata, byte[] data) throws IOException, JSONException {
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = rfc3339(new Date());
        metadata.put("kind", "drive#file").put("id", id).put("createdTime", now).put("modifiedTime", now)
                .put("trashed", false);
        if (data != null) {
            try (OutputStream out = new FileOutputStream(content(id))) {
                out.write(data);
            }
            metadata.put("size", String.valueOf(data.length));
        }
        Files.write(meta(id).toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
        return metadata;
    }

    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionData = new HashMap<>();

    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String type = query.get("uploadType");
        byte[] body = body(exchange);
        if ("multipart".equals(type)) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!b.find()) throw new IllegalArgumentException("no boundary");
            byte[][] parts = multipart(body, b.group(1));
            send(exchange, 200, create(new JSONObject(new String(parts[0], StandardCharsets.UTF_8)), parts[1]).toString());
        } else if ("resumable".equals(type) && query.get("upload_id") == null) {
            String session = UUID.randomUUID().toString();
            synchronized (sessions) {
                sessions.put(session, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
                sessionData.put(session, new ByteArrayOutputStream());
            }
            URI uri = exchange.getRequestURI();
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + uri.getPath() + "?uploadType=resumable&upload_id=" + session);
            send(exchange, 200, "");
        } else if ("resumable".equals(type)) {
            String session = query.get("upload_id");
            JSONObject metadata;
            ByteArrayOutputStream data;
            synchronized (sessions) {
                metadata = sessions.get(session);
                data = sessionData.get(session);
            }
            if (metadata == null) {
                send(exchange, 404, error(404, "No upload session"));
                return;
            }
            data.write(body);
            // Content-Range: bytes first-last/total, or bytes */total
            Matcher r = Pattern.compile("bytes (\\*|\\d+-\\d+)/(\\d+|\\*)").matcher(
                    String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            String total = r.find() ? r.group(2) : "*";
            if (!total.equals("*") && data.size() >= Long.parseLong(total)) {
                synchronized (sessions) {
                    sessions.remove(session);
                    sessionData.remove(session);
                }
                send(exchange, 200, create(metadata, data.toByteArray()).toString());
            } else {
                if (data.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
                exchange.sendResponseHeaders(308, -1);
            }
        } else {
            send(exchange, 400, error(400, "uploadType " + type));
        }
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        File file = content(id);
        long length = file.length();
        long first = 0;
        long last = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = r.find();
        if (partial) {
            first = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) last = Math.min(last, Long.parseLong(r.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        // Drive answers alt=media with the file's own mimeType as Content-Type; here it is always
        // application/octet-stream.
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long count = Math.max(0, last - first + 1);
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(first);
            byte[] buffer = new byte[8192];
            long left = count;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static byte[][] multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[][] parts = new byte[2][];
        int at = indexOf(body, delimiter, 0);
        for (int p = 0; p < 2 && at >= 0; p++) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, delimiter, headersEnd + 4);
            int end = next - 2; // the CRLF before the next delimiter
            parts[p] = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private File meta(String id) {
        return new File(folder, id.replaceAll("[^A-Za-z0-9]", "") + ".json");
    }

    private File content(String id) {
        return new File(folder, id.replaceAll("[^A-Za-z0-9]", "") + ".bin");
    }

    private JSONObject readMeta(String id) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(meta(id).toPath()), StandardCharsets.UTF_8));
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Drive's error body also carries an errors array with domain and reason; this one has only
     * code and message.
     */
    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }

    /** The decoded parameters of a raw query string (the Giphy stand-in reads its queries with it too). */
    public static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The request body; the client gzips what it sends unless told not to. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
