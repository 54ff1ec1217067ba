/*
 * Handles a storage event in three steps: it validates the event, downloads the named file to a
 * temp path, and streams the parsed rows into the repository in batches. The shared parser is
 * linked to the file, read chunk by chunk, then closed, and the temp file is deleted in the
 * finally block whether or not parsing succeeded. Any failure after validation is rethrown wrapped
 * in ParseException.
 */
package org.lanlatra.homology.service.function;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.lanlatra.homology.service.dao.HomologyRow;
import org.lanlatra.homology.service.db.HomologyRepository;
import org.lanlatra.homology.service.io.HomologyParser;

public class ImportConsumer implements Consumer<GCSEvent> {

  /**
   * Read once at class load from CHUNK_SIZE, defaulting to 1000; a non-numeric value makes class
   * initialisation fail.
   */
  public static final int chunkSize =
      Integer.parseInt(System.getenv().getOrDefault("CHUNK_SIZE", "1000"));

  private static final Logger logger = Logger.getLogger(ImportFunction.class.getName());
  private HomologyRepository repo;
  private HomologyParser parser;

  public ImportConsumer(HomologyRepository repo, HomologyParser parser) {
    this.repo = repo;
    this.parser = parser;
  }

  @Override
  public void accept(GCSEvent event) {

    validate(event);

      logger.info("Bucket: " + event.getBucket());
      logger.info("File: " + event.getName());

      try {
        Path source = Downloader.download(event);
        try {
          // parse file and save the rows to the repository in chunks.
          parser.link(source.toFile());

            Iterator<List<HomologyRow>> it = parser.chunkIterator(chunkSize);
            int saved = 0;
            // Each chunk is saved before the next is read because the parser reuses one list. For
            // 2500 rows at size 1000, saves of 1000, 1000 and 500 log totals of 1000, 2000 and
            // 2500.
            while (it.hasNext()) {
              List<HomologyRow> items = it.next();
              repo.saveAll(items);
              // increase counter
              saved += items.size();
              logger.info("Saved '" + saved + "' records to 'homology' table.");
            }



      } finally {
          parser.close();
          Files.delete(source);
      }

      logger.info("Imported: " + event.getName());

    } catch (Exception e) {
      throw new ParseException(e);
    }
  }

  private void validate(GCSEvent event) throws ParseException {
    // validation
    if (event == null) {
      throw new ParseException("No context provided!");
    }

    // A bucket is needed only in storage mode; in direct-file mode the name alone locates the
    // file.
    if (!Boolean.getBoolean("homology.service.function.direct.file")) {
      if (event.getBucket() == null || event.getBucket().isEmpty()) {
        throw new ParseException("No bucket provided from which to partition!");
      }
    }

    if (event.getName() == null || event.getName().isEmpty()) {
      throw new ParseException("No file provided to partition!");
    }
  }

}
