/*
 * Starts the EnsemblStandIn server before all tests, on the port that the rest.homolog.uri
 * property names and with a limit of two requests a second, backed by a four-line homology file in
 * the shared temp folder. Then it drives EnsemblRestService directly and through the /homologs
 * endpoint and the controller. The tests share that server and folder, so their GTF files need
 * distinct names. The last test also writes under /Volumes and ./tmp and removes what it made.
 */
package org.lanlatra.homology.service.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.homology.stubs.EnsemblStandIn;
import org.lanlatra.io.reader.ReaderException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The Ensembl jobs against the Ensembl REST stand-in, started on the port that rest.homolog.uri
 * names and allowing two requests a second, so that the 429 wait-and-retry runs.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class EnsemblJobsTest {

    /**
     * Gene G1 has both a gene and a transcript line, and G2 and G3 are genes only. G3 has no row
     * in the homology data, so the expected generate output holds one line each for G1 and G2 and
     * nothing for G3, and G1's transcript line adds no second G1 line.
     */
    private static final String GTF = "#!genome-build test\n"
            + "1\ttest\tgene\t1\t90\t.\t+\t.\tgene_id \"G1\"; gene_name \"A\";\n"
            + "1\ttest\ttranscript\t1\t90\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\";\n"
            + "2\ttest\tgene\t1\t90\t.\t-\t.\tgene_id \"G2\";\n"
            + "3\ttest\tgene\t1\t90\t.\t-\t.\tgene_id \"G3\";\n";

    @TempDir
    static Path folder;

    private static HttpServer ensembl;

    private final EnsemblRestService service = new EnsemblRestService();

    @Autowired
    private WebTestClient client;

    @Autowired
    private HomologController controller;

    @BeforeAll
    static void startEnsembl() throws IOException {
        // G1 has a mouse and a rat ortholog and a human paralog, and G2 has one mouse ortholog.
        // Any other id, such as G3 or G9, is unknown to the server and gets 400.
        Path data = folder.resolve("homologies.tsv");
        Files.writeString(data, "G1\tM1\tmus_musculus\t10090\tortholog_one2one\n"
                + "G1\tR1\trattus_norvegicus\t10116\tortholog_one2one\n"
                + "G1\tP1\thomo_sapiens\t9606\twithin_species_paralog\n"
                + "G2\tM2\tmus_musculus\t10090\tortholog_one2many\n");
        // The port comes from the same property that points the service at Ensembl, so both sides
        // agree; URI.create throws if the property is unset.
        int port = URI.create(System.getProperty("rest.homolog.uri")).getPort();
        // A limit of 2 means the third request within one calendar second gets 429.
        ensembl = EnsemblStandIn.start(port, data, 2);
    }

    @AfterAll
    static void stopEnsembl() {
        ensembl.stop(0);
    }

    /**
     * The extension of the given name decides whether ReaderFactory accepts the file: "genes.txt"
     * is refused and ".gtf" is read.
     */
    private static File gtf(String name) throws IOException {
        return Files.writeString(folder.resolve(name), GTF).toFile();
    }

    /**
     * Creates the parent folders first, because the main test writes to a path whose folders don't
     * exist yet.
     */
    private static void gzip(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file.toPath()))) {
            out.write(GTF.getBytes());
        }
    }

    @Test
    void retrieveReadsCondensedAndFullHomologies() {
        // The condensed default asked for mouse only: of G1's three rows, just M1 passes the
        // species filter, giving the map G1 to {M1}.
        assertEquals(Map.of("G1", Set.of("M1")),
                service.retrieve(EnsemblRequest.toMouse("G1")).retrieveEntry());

        EnsemblRequest rat = EnsemblRequest.toSpecies("G1", "rattus_norvegicus");
        rat.setFormat("full");
        assertEquals(Set.of("R1"), service.retrieve(rat).collect());

        // The paralogues type keeps only rows whose type contains "paralog", which for G1 is the
        // single human row P1, hence a count of 1.
        EnsemblRequest paralogues = EnsemblRequest.toSpecies("G1", "homo_sapiens");
        paralogues.setType("paralogues");
        assertEquals(1, service.retrieve(paralogues).count());
    }

    @Test
    void retrieveWaitsOutTooManyRequestsAndEmptiesOnOtherErrors() {
        // Five calls run inside about two seconds against a limit of two, so some get 429; every
        // call must still yield M2, which requires retrieve to wait and retry.
        for (int i = 0; i < 5; i++) {
            assertEquals(Set.of("M2"), service.retrieve(EnsemblRequest.toMouse("G2")).collect());
        }
        // G9 draws a 400, which must give an empty result rather than an exception.
        assertEquals(0, service.retrieve(EnsemblRequest.toMouse("G9")).count());
    }

    @Test
    void generateLooksUpGenesOfGtfAndGtfGz() throws Exception {
        // With taxon 10090 each gene maps to its mouse homolog, joined by ",": G1 gives "G1,M1",
        // G2 gives "G2,M2", and G3 gives nothing.
        EnsemblRequest request = new EnsemblRequest("homo_sapiens", gtf("genes.gtf"), ",");
        request.setTargetTaxon(10090);
        assertEquals(List.of("G1,M1", "G2,M2"),
                service.generate(request).getLines().collect(Collectors.toList()));

        File gz = folder.resolve("genes.gtf.gz").toFile();
        gzip(gz);
        request = new EnsemblRequest("homo_sapiens", gz, "\t");
        request.setTargetSpecies("mus_musculus");
        // Reverse puts the homolog first, and the tab delimiter shows in "M1\tG1".
        request.setReverse(true);
        assertEquals(List.of("M1\tG1", "M2\tG2"),
                service.generate(request).getLines().collect(Collectors.toList()));
    }

    @Test
    void generateRejectsMissingAndOtherFiles() throws IOException {
        EnsemblException missing = assertThrows(EnsemblException.class, () -> service
                .generate(new EnsemblRequest(null, new File(folder.toFile(), "none.gtf"), ",")));
        assertEquals("Input file from which to generate not found!", missing.getMessage());

        // "genes.txt" fails ReaderFactory's extension check, so the ReaderException must arrive
        // wrapped as the cause.
        EnsemblException other = assertThrows(EnsemblException.class,
                () -> service.generate(new EnsemblRequest(null, gtf("genes.txt"), ",")));
        assertInstanceOf(ReaderException.class, other.getCause());
    }

    @Test
    void homologsEndpointAnswersPairsInTaxon() throws IOException {
        // The endpoint takes the GTF as a file URI string and the taxon as text, and answers a
        // JSON array of joined pairs.
        String uri = gtf("endpoint.gtf").toURI().toString();
        client.get().uri(b -> b.path("/homologs").queryParam("gtfUri", uri)
                .queryParam("taxon", "10090").build())
                .exchange().expectStatus().isOk()
                .expectBody(String[].class).isEqualTo(new String[] { "G1,M1", "G2,M2" });

        // Called directly, the controller lets EnsemblException out for a missing file, even with
        // a null taxon.
        assertThrows(EnsemblException.class,
                () -> controller.getHomologs(folder.resolve("none.gtf").toString(), null));
    }

    @Test
    void mainWritesOrthologsOfTheGtfAtItsPath() throws Exception {
        // main takes no arguments, so the test puts the GTF at the fixed path
        // /Volumes/jax-data/... and reads the fixed output ./tmp/orthologs.csv.
        File root = new File("/Volumes");
        File data = new File(root, "jax-data");
        File gtf = new File(data, "data/variant-orthology/Homo_sapiens.GRCh38.91.gtf.gz");
        boolean made = !root.exists();
        // Skips unless jax-data is absent, so an existing data tree is never touched, and unless
        // /Volumes exists or can be made; made records whether the test created /Volumes.
        assumeTrue(!data.exists() && (root.isDirectory() || root.mkdir()), "cannot write " + gtf);
        Path out = Paths.get("./tmp/orthologs.csv");
        try {
            gzip(gtf);
            EnsemblRestService.main(new String[0]);
            // The expected lines include rat's R1 as well as mouse's M1 but leave out the human
            // paralog P1.
            assertArrayEquals(new String[] { "G1,M1", "G1,R1", "G2,M2" },
                    Files.readAllLines(out).toArray());
        }
        finally {
            // Removes /Volumes only if this test created it, and otherwise only jax-data.
            FileUtils.deleteQuietly(made ? root : data);
            Files.deleteIfExists(out);
        }
    }

}
