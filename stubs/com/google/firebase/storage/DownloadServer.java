// Stand-in internals (no Firebase class): the download side of the Storage stand-in, a small HTTP server on this
// machine. Download URLs are <base>/v0/b/<bucket>/o/<encoded path>?alt=media&token=<token>, as Firebase's are;
// a file answers 200 with its bytes while the token is its current one (kept in storage-tokens/<path>), 403 once
// the token is revoked, 404 when there is no file. Setting: the system property "firebase.standin.storage.url"
// (default http://127.0.0.1:9199; the server listens on that host and port).
package com.google.firebase.storage;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.StandInFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DownloadServer {
    static final String PROPERTY = "firebase.standin.storage.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:9199";

    private static ServerSocket socket;
    private static String baseUrl;

    private DownloadServer() {
    }

    /** The base URL, with the server started on first use. */
    static synchronized String baseUrl() throws IOException {
        String configured = System.getProperty(PROPERTY, DEFAULT_URL);
        if (socket == null || !configured.equals(baseUrl)) {
            Uri u = Uri.parse(configured);
            if (socket != null) {
                socket.close();
            }
            socket = new ServerSocket(u.getPort(), 50, InetAddress.getByName(u.getHost()));
            baseUrl = configured;
            ServerSocket s = socket;
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "storage-standin-http");
                t.setDaemon(true);
                return t;
            });
            pool.execute(() -> {
                while (!s.isClosed()) {
                    try {
                        Socket c = s.accept();
                        pool.execute(() -> serve(c));
                    } catch (IOException e) {
                        Log.d("StorageStandIn", "server stopped: " + e.getMessage());
                    }
                }
            });
        }
        return baseUrl;
    }

    private static File tokenFile(String path) {
        return new File(StandInFolder.get("storage-tokens"), path);
    }

    /** The file's current download token, made on first use. */
    static synchronized String token(String path, boolean fresh) throws IOException {
        File f = tokenFile(path);
        if (fresh || !f.isFile()) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    static Uri downloadUrl(String bucket, String path, boolean freshToken) throws IOException {
        return Uri.parse(baseUrl() + "/v0/b/" + bucket + "/o/" + Uri.encode(path)
                + "?alt=media&token=" + token(path, freshToken));
    }

    private static void serve(Socket c) {
        try (Socket client = c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            do {
                line = in.readLine();
            } while (line != null && !line.isEmpty());
            OutputStream out = client.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET") || !parts[1].contains("/o/")) {
                respond(out, 400, "Bad Request", new byte[0]);
                return;
            }
            String target = parts[1];
            int q = target.indexOf('?');
            // The bucket segment is skipped, so every bucket reads the same storage folder, unlike
            // Cloud Storage, where buckets are kept apart.
            String path = URLDecoder.decode(target.substring(target.indexOf("/o/") + 3, q < 0 ? target.length() : q),
                    "UTF-8");
            String token = q < 0 ? null : Uri.parse("http://h/" + target.substring(q)).getQueryParameter("token");
            File file = new File(StandInFolder.get("storage"), path);
            if (!file.isFile()) {
                respond(out, 404, "Not Found", new byte[0]);
            } else if (token == null || !token.equals(token(path, false))) {
                respond(out, 403, "Forbidden", new byte[0]);
            } else {
                respond(out, 200, "OK", Files.readAllBytes(file.toPath()));
            }
        } catch (IOException e) {
            Log.d("StorageStandIn", "request failed: " + e.getMessage());
        }
    }

    private static void respond(OutputStream out, int code, String reason, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: " + body.length
                + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
