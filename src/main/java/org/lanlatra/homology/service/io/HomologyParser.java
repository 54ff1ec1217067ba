/*
 * Reads a homology CSV, or a zip holding exactly one CSV, line by line and turns each data line
 * into a HomologyRow. link opens the file and skips the first non-comment line as the header.
 * iterator and chunkIterator then share that one scanner, so rows are consumed once and another
 * link is needed to read again. close releases the scanner and any expander used for a zip.
 */
package org.lanlatra.homology.service.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.lanlatra.homology.service.dao.HomologyRow;
import org.lanlatra.homology.service.function.ParseException;
import org.springframework.stereotype.Service;

/**
 * Parsing of homology files.
 */
@Service
public class HomologyParser implements Iterable<HomologyRow>, AutoCloseable {

  public static final String[] HEADERS = {
      "hom_id",
      "hom_source_id",
      "hom_source_name",
      "ode_gene_id",
      "sp_id",
      "hom_date"
  };

  private Scanner scanner;

  private Expander expander;

  public HomologyParser() {

  }

  public HomologyParser(File file) throws IOException {
    this();
    link(file);
  }

  /**
   * Associate a file with this parser instance.
   *
   * @param csv
   * @throws IOException
   */
  public AutoCloseable link(File csv) throws IOException {
    link(csv, HEADERS);
    return this;
  }

  public void link(File csv, String[] headers) throws IOException, ParseException {

    // File.length gives 0 for an empty or missing file, so both are rejected before any scanner
    // opens.
    if (csv.length() <= 0) {
      throw new ParseException("Cannot parse empty file: " + csv);
    }

    // zips are expanded automatically
    if (csv.getName().toLowerCase().endsWith(".zip")) {
      expander = new Expander();
      List<Path> paths = expander.expand(csv.toPath());
      // The expander is already set, so close still releases it when a zip with zero or several
      // paths is rejected.
      if (paths.size() != 1) {
        throw new ParseException("Either a csv file or a zip file with one csv file in it is "
            + "currently supported.\n"
            + "Please contact you support representative if you would like "
            + "to support more than one csv.");
      }
      csv = paths.get(0).toFile();
    }

    scanner = new Scanner(csv);

    // skip the header line
    nextLine();

    // sanity check (i.e. is there data?)
    assert scanner.hasNextLine();
  }

  /**
   * Skips lines that start with "#" after trimming; gives null at the end of input.
   */
  private String nextLine() {
    while (scanner.hasNextLine()) {
      // Trimming before the # test also skips indented comments; blank lines come back as empty
      // strings.
      String line = scanner.nextLine().trim();
      if (!line.startsWith("#")) {
        return line;
      }
    }
    return null;
  }


  @Override
  public Iterator<HomologyRow> iterator() {
    return new RowIterator();
  }

  private class RowIterator implements Iterator<HomologyRow> {

    /**
     * The first data line is read when the iterator is built, so creating one consumes input even
     * if next is never called.
     */
    private String line = nextLine();

    @Override
    public boolean hasNext() {
      return line != null;
    }

    @Override
    public HomologyRow next() {
      HomologyRow row = HomologyRow.create(line);
      line = nextLine();
      return row;
    }

  }

  public Iterator<List<HomologyRow>> chunkIterator(int chunkSize) {
    return new ChunkIterator(chunkSize);
  }

  private class ChunkIterator implements Iterator<List<HomologyRow>> {

    private Iterator<HomologyRow> rows;
    private List<HomologyRow> chunk;
    private int chunkSize;

    public ChunkIterator(int chunkSize) {
      this.chunkSize = chunkSize;
      rows = HomologyParser.this.iterator();
      chunk = new ArrayList<>(chunkSize);
    }

    @Override
    public boolean hasNext() {
      return rows.hasNext();
    }

    @Override
    public List<HomologyRow> next() {
      // The same list is cleared and refilled on each call, so a caller must finish with a chunk
      // first. For 2500 rows at size 1000 the calls return 1000, 1000, then 500 rows.
      chunk.clear();
      for (int i = 0; i < chunkSize && rows.hasNext(); i++) {
        chunk.add(rows.next());
      }
      return chunk;
    }
  }

  @Override
  public void close() {
    if (expander != null) {
      expander.close();
    }
    if (scanner != null) {
      scanner.close();
    }
  }

  /**
   * Counts non-comment lines after the header, then leaves the parser closed, so link again before
   * iterating.
   */
  public int size(File file) throws IOException {
    link(file);
    int size = 0;
    while (nextLine() != null) {
      size++;
    }

    close();

    return size;
  }

}
