/*
 * Serves homology lookups from a tab-separated file read once at start, counting requests per
 * calendar second in a window shared by all requests, so any request over the limit within one
 * second gets 429.
 */
package org.lanlatra.homology.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Ensembl REST stand-in, since the public server can't be reached here: answers
 * GET /homology/id/{geneId} (query parameters format, type, target_taxon, target_species) from a
 * homology data file of tab separated lines: gene id, homolog id, homolog species, its taxon id,
 * homology type. An unknown gene id gets 400, and more requests within one second than the limit
 * get 429, as the public server answers.
 *
 * Usage: EnsemblStandIn PORT DATA_FILE [REQUESTS_PER_SECOND, default 15]
 */
public class EnsemblStandIn {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int limit = args.length > 2 ? Integer.parseInt(args[2]) : 15;
        start(Integer.parseInt(args[0]), Paths.get(args[1]), limit);
        System.out.println("Ensembl REST stand-in serving " + args[1] + " on port " + args[0]);
    }

    public static HttpServer start(int port, Path data, int limit) throws IOException {
        List<String[]> rows = Files.readAllLines(data).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\t")).collect(Collectors.toList());
        long[] window = { 0, 0 }; // the current second and its request count
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/homology/id/", exchange -> {
            synchronized (window) {
                long second = System.currentTimeMillis() / 1000;
                if (second != window[0]) {
                    window[0] = second;
                    window[1] = 0;
                }
                if (++window[1] > limit) {
                    // This 429 carries no Retry-After header, unlike the public Ensembl server,
                    // which sends one.
                    reply(exchange, 429, Map.of("error", "Too many requests"));
                    return;
                }
            }
            answer(exchange, rows);
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> rows) throws IOException {
        String geneId = StorageStandIn.decode(exchange.getRequestURI().getRawPath()
                .substring("/homology/id/".length()));
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(StorageStandIn.decode(kv[0]),
                    kv.length > 1 ? StorageStandIn.decode(kv[1]) : "");
        }
        if (rows.stream().noneMatch(row -> row[0].equals(geneId))) {
            reply(exchange, 400, Map.of("error", "ID '" + geneId + "' not found"));
            return;
        }
        String type = query.getOrDefault("type", "all");
        boolean full = "full".equalsIgnoreCase(query.get("format"));
        // Entries carry fewer fields than the public server's: condensed ones have only id,
        // species and type, and there is no protein_id.
        List<Map<String, Object>> homologies = rows.stream()
                .filter(row -> row[0].equals(geneId))
                .filter(row -> !type.equals("orthologues") || row[4].startsWith("ortholog"))
                .filter(row -> !type.equals("paralogues") || row[4].contains("paralog"))
                .filter(row -> !query.containsKey("target_taxon")
                        || row[3].equals(query.get("target_taxon")))
                .filter(row -> !query.containsKey("target_species")
                        || row[2].equals(query.get("target_species")))
                .map(row -> full
                        ? Map.<String, Object>of("type", row[4], "source", Map.of("id", row[0]),
                                "target", Map.of("id", row[1], "species", row[2],
                                        "taxon_id", Long.valueOf(row[3])))
                        : Map.<String, Object>of("id", row[1], "species", row[2],
                                "type", row[4]))
                .collect(Collectors.toList());
        reply(exchange, 200,
                Map.of("data", List.of(Map.of("id", geneId, "homologies", homologies))));
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        StorageStandIn.send(exchange, status, "application/json", mapper.writeValueAsBytes(json));
    }

}
