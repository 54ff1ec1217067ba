/*
 * Copies the object named by a storage event into a new temp file and returns its path; the caller
 * owns that file and must delete it. By default the object is fetched from Google Cloud Storage
 * with the default credentials. When the system property homology.service.function.direct.file is
 * true, the event name is instead read as a local path and copied.
 */
package org.lanlatra.homology.service.function;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class Downloader {

  private static final Logger logger = Logger.getLogger(Downloader.class.getName());

  public static final Path download(GCSEvent event) throws IOException {
    boolean directFile = Boolean.getBoolean("homology.service.function.direct.file");

      String baseName = FilenameUtils.getBaseName(event.getName());
      String ext = FilenameUtils.getExtension(event.getName());
      // The base name becomes the prefix and the extension the suffix, so data.zip yields a temp
      // name ending in .zip, which the parser checks to detect zips.
      Path source = Files.createTempFile(baseName, "."+ext);

      try {
        if (!directFile) {
          // download file using java google cloud storage sdk
          Storage storage = StorageOptions.getDefaultInstance().getService();
          Bucket bucket = storage.get(event.getBucket());
          Blob blob = bucket.get(event.getName());
          blob.downloadTo(source);
        }
        else {
          logger.info("Direct file mode is set, we are testing this csv-import function.");
          Path input = Paths.get(event.getName());
          Files.copy(input, source, StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException | RuntimeException e) {
        // A failed download deletes the temp file here, as the caller never gets its path.
        Files.deleteIfExists(source);
        throw e;
      }
      return source;
    }
  }
