/*
 * Accepts only files named .gtf or .gtf.gz, then reads lines when stream() is called, unzipping
 * .gz files and skipping "#" lines, and makes a Gene where the third column is "gene".
 */
package org.lanlatra.io.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.GeneticEntity;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: reads GTF files (.gtf or
 * .gtf.gz), one entity per feature line, skipping "#" lines.
 */
public class ReaderFactory {

    private static final Pattern GENE_ID = Pattern.compile("gene_id \"([^\"]*)\"");

    public static StreamReader<GeneticEntity> getReader(ReaderRequest request)
            throws ReaderException {
        File file = request.getFile();
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".gtf") && !name.endsWith(".gtf.gz")) {
            throw new ReaderException("No reader for " + file);
        }
        return () -> {
            try {
                InputStream in = new FileInputStream(file);
                if (name.endsWith(".gz")) {
                    in = new GZIPInputStream(in);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                return reader.lines().onClose(() -> IOUtils.closeQuietly(reader))
                        .filter(line -> !line.startsWith("#"))
                        .map(ReaderFactory::entity);
            }
            catch (IOException e) {
                throw new ReaderException(e);
            }
        };
    }

    /**
     * Columns are tab separated; the third is the feature, the ninth the attributes.
     */
    private static GeneticEntity entity(String line) {
        String[] columns = line.split("\t");
        Matcher id = GENE_ID.matcher(columns[8]);
        String geneId = id.find() ? id.group(1) : null;
        return "gene".equals(columns[2]) ? new Gene(geneId) : new GeneticEntity(geneId);
    }

}
