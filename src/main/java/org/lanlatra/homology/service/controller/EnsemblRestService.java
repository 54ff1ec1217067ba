/*
 * Fetches gene homologs from the Ensembl REST homology endpoint and turns a gene file into
 * delimiter-joined gene/homolog pairs. retrieve makes one blocking call and maps each entry of the
 * first data element's homologies array to an id. generate reads genes lazily and, for each one,
 * sets the gene id on the shared request and calls retrieve through flatten. No reading or network
 * call happens until the returned stream is consumed.
 */
package org.lanlatra.homology.service.controller;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.lanlatra.domain.Gene;
import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

/**
 *
 *         The Class EnsemblRestService.
 */
@Service
public class EnsemblRestService {

    /** The logger. */
    private static Logger logger = LoggerFactory
            .getLogger(EnsemblRestService.class);

    /** The Constant restUri. */
    private static final String restUri = System
            .getProperty("rest.homolog.uri", "http://rest.ensembl.org");

    /**
     * Built once from the rest.homolog.uri system property, which defaults to the public Ensembl
     * REST host, and shared by every call.
     */
    private WebClient client;

    /**
     * Instantiates a new ensembl rest service.
     */
    public EnsemblRestService() {
        client = WebClient.builder().baseUrl(restUri)
                .defaultHeader("Content-Type", "application/json").build();
    }

    /**
     * Retrieve the homologs.
     *
     * @param request the request
     * @return the ensembl response
     */
    public EnsemblResponse retrieve(EnsemblRequest request) {
        // This check sits outside the try block, so the exception reaches the caller instead of
        // becoming an empty response.
        if (request.getGeneId() == null || request.getGeneId().isEmpty()) {
            throw new IllegalArgumentException("The geneId must be provided!");
        }

        try {
            // request.build adds /homology/id/{geneId} and the optional format, type, target_taxon
            // and target_species parameters to the base URL.
            Mono<JsonNode> response = client.get()
                    .uri(builder -> request.build(builder)).retrieve()
                    .bodyToMono(JsonNode.class);
            // Blocks until the whole body arrives, so retrieve is synchronous.
            JsonNode node = response.block();

            // extraction the homol json node and map each to the target
            JsonNode data = node.get("data");
            // Only the first data element is read; a missing node causes a NullPointerException,
            // which the final catch turns into an empty response.
            JsonNode homols = data.get(0).get("homologies");
            // The ids are mapped lazily; the extractor picks id for condensed format or target.id
            // for full format.
            return new EnsemblResponse(request.getGeneId(),
                    StreamSupport.stream(homols.spliterator(), false)
                            .map(n -> request.extractor().apply(n)),
                    request.getDelimiter());

        } catch (WebClientResponseException web) {
            // too many requests: wait and try again
            if (web.getRawStatusCode() == HttpStatus.TOO_MANY_REQUESTS.value()) {
                // Pause length in milliseconds, read from a system property on each 429, default
                // 500.
                int antiSwampTime = Integer
                        .getInteger(
                                "org.lanlatra.homology.service.antiSwamp",
                                500);

                try {
                    Thread.sleep(antiSwampTime);
                }
                catch (InterruptedException e) {
                    // An interrupt is logged and kept, and ends the retries with no homologs.
                    logger.error("Cannot sleep", e);
                    Thread.currentThread().interrupt();
                    return EnsemblResponse.empty();
                }
                // Retries the same request after the pause; every further 429 sleeps again and
                // recurses once more.
                return retrieve(request);
            }
            else {
                // Any other HTTP error status gives an empty response and is not logged.
                return EnsemblResponse.empty();
            }

        }
        catch (Exception ne) {
            logger.info("Cannot get homologs for " + request, ne);
            return EnsemblResponse.empty();
        }

    }

    /**
     * Generate.
     *
     * @param request the request
     * @return the ensembl response
     * @throws EnsemblException the ensembl exception
     */
    public EnsemblResponse generate(EnsemblRequest request)
            throws EnsemblException {
        // Precondition: the request must name an existing file.
        if (request.getFile() == null || !request.getFile().exists()) {
            throw new EnsemblException(
                    "Input file from which to generate not found!");
        }

        StreamReader<GeneticEntity> reader;
        try {
            reader = ReaderFactory.getReader(new ReaderRequest(
                    request.getFromSpecies(), request.getFile()));
        }
        catch (ReaderException e) {
            throw new EnsemblException(e);
        }

        try {
            // Only non-null Gene entries go on to a lookup.
            Stream<String> maps = reader.stream().filter(g -> g != null)
                    .filter(g -> g instanceof Gene).map(g -> g.getGeneId())
                    .flatMap(id -> {
                        // Mutates the shared request, so it must happen before flatten, which
                        // reads the id for both the lookup and the pair prefix.
                        request.setGeneId(id);
                        return flatten(request);
                    });

            // The gene id is read before the stream runs, so it is whatever the request held on
            // entry, not a gene from the file.
            return new EnsemblResponse(request.getGeneId(), maps,
                    request.getDelimiter());

        }
        catch (ReaderException e) {
            throw new EnsemblException(e);
        }
    }

    /**
     * Flatten.
     *
     * @param req the req
     * @return the stream
     */
    private Stream<String> flatten(EnsemblRequest req) {
        EnsemblResponse res = retrieve(req);
        Stream<String> lines = res.getLines();

        // need to have the forward and reverse link output
        if (req.isReverse()) {
            // Reverse puts the homolog first: with gene G1, homolog H1 and delimiter "," this
            // yields "H1,G1", otherwise "G1,H1".
            return lines.map(
                    val -> val + res.getDelimiter() + req.getGeneId());
        }
        else {
            return lines.map(
                    val -> req.getGeneId() + res.getDelimiter() + val);
        }
    }

    /**
     * The main method.
     *
     * @param args the arguments
     * @throws Exception the exception
     */
    public static void main(String[] args) throws Exception {
        // test
        File path = Paths
                .get("/Volumes/jax-data/data/variant-orthology/Homo_sapiens.GRCh38.91.gtf.gz")
                .toFile();

        EnsemblRestService service = new EnsemblRestService();
        EnsemblResponse res = service.generate(
                new EnsemblRequest("Homo sapiens", path, ","));

        // All lookups run inside the forEach below, as lines are written.
        Stream<String> lines = res.getLines();

        // and write this out to a file
        Path file = Paths.get("./tmp/orthologs.csv");
        // create the dirs if at least one is missing
        file.getParent().toFile().mkdirs();
        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            lines.forEach(line -> {
                try {
                    writer.write(line);
                    writer.newLine();
                }
                catch (IOException e) {
                    // A failed write is printed and the remaining lines are still written.
                    e.printStackTrace();
                }
            });
        }
    }

}
