package org.lanlatra.homology.service.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Expands a zip archive into a temporary folder, which close() deletes again.
 */
public class Expander implements AutoCloseable {

  private Path folder;

  /**
   * Unzips the archive into a new temporary folder.
   *
   * @param zip the archive
   * @return the paths of the files the archive held
   * @throws IOException
   */
  public List<Path> expand(Path zip) throws IOException {
    folder = Files.createTempDirectory("homology");
    List<Path> paths = new ArrayList<>();
    try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        Path path = folder.resolve(entry.getName()).normalize();
        if (!path.startsWith(folder)) {
          throw new IOException("Zip entry outside the archive: " + entry.getName());
        }
        Files.createDirectories(path.getParent());
        Files.copy(zin, path);
        paths.add(path);
      }
    }
    return paths;
  }

  @Override
  public void close() {
    if (folder != null) {
      FileUtils.deleteQuietly(folder.toFile());
    }
  }

}
