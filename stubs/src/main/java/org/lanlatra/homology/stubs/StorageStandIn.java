/*
 * Maps request paths onto a local folder: the part before /o/ names a bucket subfolder and the
 * rest an object file; /download/ paths return the file's bytes, and other paths return JSON
 * metadata.
 */
package org.lanlatra.homology.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cloud Storage stand-in, since the real service can't be reached here: serves a local folder, one
 * subfolder a bucket, over the three requests the storage client makes for Storage.get(bucket),
 * Bucket.get(name) and Blob.downloadTo(path). Anything the folder lacks gets 404.
 *
 * Usage: StorageStandIn PORT FOLDER
 */
public class StorageStandIn {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Cloud Storage stand-in serving " + args[1] + " on port " + args[0]);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean media = path.startsWith("/download/");
        String prefix = media ? "/download/storage/v1/b/" : "/storage/v1/b/";
        if (!path.startsWith(prefix)) {
            send(exchange, 404, "application/json", "{}".getBytes());
            return;
        }
        String[] parts = path.substring(prefix.length()).split("/o/", 2);
        String bucket = decode(parts[0]);
        String name = parts.length == 2 ? decode(parts[1]) : null;
        Path target = name == null ? folder.resolve(bucket) : folder.resolve(bucket).resolve(name);
        Map<String, Object> json = new LinkedHashMap<>();
        if (name == null && Files.isDirectory(target)) {
            json.put("kind", "storage#bucket");
            json.put("name", bucket);
        }
        else if (name != null && Files.isRegularFile(target)) {
            if (media) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(target));
                return;
            }
            // The object metadata has only these fields, with the file's modification time as
            // generation; the real service also returns fields such as md5Hash and crc32c.
            json.put("kind", "storage#object");
            json.put("bucket", bucket);
            json.put("name", name);
            json.put("size", String.valueOf(Files.size(target)));
            json.put("generation", String.valueOf(Files.getLastModifiedTime(target).toMillis()));
        }
        else {
            send(exchange, 404, "application/json", "{}".getBytes());
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", mapper.writeValueAsBytes(json));
    }

    static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
