package org.lanlatra.homology.service.controller;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Wraps a one-shot Stream: only one of retrieveEntry, count, collect or a consumer of getLines can
 * run; a second terminal call throws IllegalStateException.
 */
public class EnsemblResponse {

    private String delimiter = ",";
    private String geneId;

    private Stream<String> lines;

    /**
     * Instantiates a new ensembl response.
     *
     * @param fromGene the from gene
     * @param homolStream the homol stream
     * @param delim the delim
     */
    EnsemblResponse(String fromGene, Stream<String> homolStream,
            String delim) {
        this.geneId = fromGene;
        this.lines = homolStream;
        this.delimiter = delim;
    }

    /**
     * Produces the return in the expected format.
     *
     * @return the map from_gene_identifier: gene_identifier,gene_identifier...,
     */
    public Map<String, Collection<String>> retrieveEntry() {
        // Collecting to a set drops duplicate homolog ids and any order.
        Collection<String> homs = lines.collect(Collectors.toSet());
        // Capacity 1 because exactly one entry is stored.
        Map<String, Collection<String>> ret = new HashMap<String, Collection<String>>(
                1);

        ret.put(geneId, homs);
        return ret;
    }

    /**
     * Gets the line collection.
     *
     * @return the line collection
     */
    public Stream<String> getLines() {
        return lines;
    }

    /**
     * Sets the line collection.
     *
     * @param lines the new line collection
     */
    public void setLines(Stream<String> lines) {
        this.lines = lines;
    }

    /**
     * Gets the delimiter.
     *
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Sets the delimiter.
     *
     * @param delimiter the new delimiter
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Count.
     *
     * @return the long
     */
    public long count() {
        return lines.count();
    }

    /**
     * Collect.
     *
     * @return the collection
     */
    public Collection<String> collect() {
        return getLines().collect(Collectors.toSet());
    }

    /**
     * Gets the gene id.
     *
     * @return the gene id
     */
    public String getGeneId() {
        return geneId;
    }

    /**
     * Sets the gene id.
     *
     * @param fromGene the new gene id
     */
    public void setGeneId(String fromGene) {
        this.geneId = fromGene;
    }

    /**
     * Empty.
     *
     * @return the ensembl response
     */
    static EnsemblResponse empty() {
        // The stream is empty, so lambdas that read the null delimiter or gene id never run.
        return new EnsemblResponse(null, Stream.empty(), null);
    }

}
