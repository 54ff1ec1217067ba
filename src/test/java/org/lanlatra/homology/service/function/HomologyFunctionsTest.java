/*
 * Posts storage events to /csv-import and queries /ode-query over HTTP, checking the stored rows
 * through HomologyRepository. A StorageStandIn server serves the temp folder on the
 * STORAGE_EMULATOR_HOST port, with the bucket "homology" holding rows.csv. Each test first empties
 * the table. Tests that set the direct-file property post a local path as the name with no bucket,
 * and the property is cleared after each test so the next one starts in bucket mode.
 */
package org.lanlatra.homology.service.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.homology.service.dao.HomologyRow;
import org.lanlatra.homology.service.db.HomologyRepository;
import org.lanlatra.homology.service.io.HomologyParser;
import org.lanlatra.homology.stubs.StorageStandIn;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * csv-import and ode-query through the started service, against PostgreSQL and the Cloud Storage
 * stand-in (CHUNK_SIZE is 2 in the test environment, so imports span several chunks).
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class HomologyFunctionsTest {

  /**
   * Tests set this to "true" before posting a local file path instead of a bucket object.
   */
  private static final String DIRECT = "homology.service.function.direct.file";

  /**
   * After the header and a comment line, the CSV has three rows: hom_id 7 groups Fred (gene 31)
   * and Bill (gene 32), and hom_id 8 holds Solo (gene 33). With chunks of 2, these rows span two
   * chunks.
   */
  private static final String CSV = "hom_id,hom_source_id,hom_source_name,ode_gene_id,sp_id,hom_date\n"
      + "# a comment\n7,2,Fred,31,1,2020-01-02\n7,2,Bill,32,2,2020-01-02\n8,2,Solo,33,1,2020-01-03\n";

  @TempDir
  static Path folder;

  private static HttpServer storage;

  @Autowired
  private WebTestClient client;

  @Autowired
  private HomologyRepository repo;

  @BeforeAll
  static void startStorage() throws IOException {
    // The subfolder "homology" is the bucket, and rows.csv is its object.
    Files.createDirectories(folder.resolve("homology"));
    Files.writeString(folder.resolve("homology/rows.csv"), CSV);
    // This is the same variable that EmulatorStorageFactory reads, so the service's storage client
    // reaches this server.
    int port = URI.create(System.getenv("STORAGE_EMULATOR_HOST")).getPort();
    storage = StorageStandIn.start(port, folder);
  }

  @AfterAll
  static void stopStorage() {
    storage.stop(0);
  }

  @BeforeEach
  void emptyTable() {
    // Clearing the table before each test lets the counts and name lists assert exact contents.
    repo.deleteAll();
  }

  @AfterEach
  void bucketMode() {
    System.clearProperty(DIRECT);
  }

  private WebTestClient.ResponseSpec post(String bucket, String name) {
    // A HashMap, since Map.of rejects the null bucket or name that some tests send.
    Map<String, String> event = new HashMap<>();
    event.put("bucket", bucket);
    event.put("name", name);
    return client.post().uri("/csv-import").bodyValue(event).exchange();
  }

  /**
   * Each CSV becomes an entry "rows0.csv", "rows1.csv" and so on, so "two.zip" holds two CSV
   * entries.
   */
  private static Path zip(String name, String... csvs) throws IOException {
    Path zip = folder.resolve(name);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      for (int i = 0; i < csvs.length; i++) {
        out.putNextEntry(new ZipEntry("rows" + i + ".csv"));
        out.write(csvs[i].getBytes());
      }
    }
    return zip;
  }

  /**
   * Sorting makes the check independent of the order in which rows come back.
   */
  private List<String> names(List<HomologyRow> rows) {
    return rows.stream().map(HomologyRow::getSourceName).sorted().collect(Collectors.toList());
  }

  @Test
  void importsCsvFromBucket() {
    // The assertions that follow expect the rows to be stored by the time the 202 arrives.
    post("homology", "rows.csv").expectStatus().isAccepted();

    assertEquals(List.of("Bill", "Fred", "Solo"), names(repo.findAll()));
    // hom_date must come back as a java.sql.Date of the row's date, here Solo's in group 8.
    assertEquals(java.sql.Date.valueOf("2020-01-03"), repo.findByHomologyId(8L).get(0).getDate());
  }

  @Test
  void odeQueryAnswersRowsOfTheGenesGroups() throws IOException {
    System.setProperty(DIRECT, "true");
    post(null, zip("one.zip", CSV).toString()).expectStatus().isAccepted();

    // Gene 31 is Fred's, in group 7, so the answer holds every row of that group, Fred and Bill,
    // and not Solo of group 8.
    String body = client.get().uri("/ode-query/31").exchange().expectStatus().isOk()
        .expectBody(String.class).returnResult().getResponseBody();
    List<String> names = new ArrayList<>();
    for (JsonNode row : new ObjectMapper().readTree(body)) {
      assertEquals(7, row.get("hom_id").asInt());
      names.add(row.get("hom_source_name").asText());
    }
    assertEquals(List.of("Bill", "Fred"), names.stream().sorted().collect(Collectors.toList()));
    // An unknown gene gets 200 with an empty array.
    client.get().uri("/ode-query/99").exchange().expectBody(String.class).isEqualTo("[]");
  }

  @Test
  void rejectsEventWithoutBucketOrName() {
    // A missing bucket or name fails the request even in bucket mode, and the count of 0 shows
    // nothing was stored.
    post(null, "rows.csv").expectStatus().is5xxServerError();
    post("homology", null).expectStatus().is5xxServerError();
    assertEquals(0, repo.count());
  }

  @Test
  void rejectsEmptyFileAndZipOfTwoCsvs() throws IOException {
    System.setProperty(DIRECT, "true");
    Path empty = Files.createFile(folder.resolve("empty.csv"));

    // An empty file and a zip holding two CSVs must both fail without storing any row.
    post(null, empty.toString()).expectStatus().is5xxServerError();
    post(null, zip("two.zip", CSV, CSV).toString()).expectStatus().is5xxServerError();
    assertEquals(0, repo.count());
  }

  @Test
  void importsCsvEndingInComment() throws IOException {
    System.setProperty(DIRECT, "true");
    Path csv = folder.resolve("trailing.csv");
    // A comment as the last line must not count as a row: both the import and HomologyParser.size
    // give 3.
    Files.writeString(csv, CSV + "# end\n");

    post(null, csv.toString()).expectStatus().isAccepted();
    assertEquals(3, repo.count());
    assertEquals(3, new HomologyParser().size(csv.toFile()));
  }

}
