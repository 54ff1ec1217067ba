package org.lanlatra.homology.service.controller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.web.util.UriBuilder;

@SuppressWarnings("javadoc")
public class EnsemblRequest {

    /**
     * Lookup keyed by lowercase format name; any other format has no entry, so extractor() returns
     * null for it.
     */
    private static final Map<String, Function<JsonNode, String>> extractors = new HashMap<>();

    static {
        // Condensed homology entries carry the homolog id directly, while full entries nest it
        // under "target".
        extractors.put("condensed", n -> n.get("id").asText());
        extractors.put("full", n -> n.get("target").get("id").asText());
    }

    /**
     * Joins each source gene and homolog in the output lines; it never reaches the URI.
     */
    private String delimiter = ",";

    /**
     * Does not reach the URI either; it only decides which side of each output pair the source
     * gene goes on.
     */
    private boolean reverse = false;

    /**
     * -1 means unset; build() sends target_taxon only when the value is positive.
     */
    private int targetTaxon = -1;

    private String targetSpecies;

    private String format = "condensed"; // or full
    private String type = "orthologues";

    private String geneId;
    private String fromSpecies;

    private File file;

    /**
     * Instantiates a new ensembl request.
     */
    public EnsemblRequest() {
    }

    /**
     * Instantiates a new ensembl request.
     *
     * @param fromSpecies the from species
     * @param file the file
     * @param delimiter the delimiter
     */
    public EnsemblRequest(String fromSpecies, File file, String delimiter) {
        // geneId stays null here; generation sets it once per gene read from the file.
        this.fromSpecies = fromSpecies;
        this.file = file;
        this.delimiter = delimiter;
    }

    /**
     * Extractor.
     *
     * @return the function
     */
    public Function<JsonNode, String> extractor() {
        // Lowercased so "Full" or "FULL" still match; format must be non-null here.
        return extractors.get(getFormat().toLowerCase());
    }

    /**
     * Gets the target taxon.
     *
     * @return the target taxon
     */
    public int getTargetTaxon() {
        return targetTaxon;
    }

    /**
     * Sets the target taxon.
     *
     * @param targetTaxon the new target taxon
     */
    public void setTargetTaxon(int targetTaxon) {
        this.targetTaxon = targetTaxon;
    }

    /**
     * Gets the format.
     *
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format.
     *
     * @param format the new format
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the target species.
     *
     * @return the target species
     */
    public String getTargetSpecies() {
        return targetSpecies;
    }

    /**
     * Sets the target species.
     *
     * @param targetSpecies the new target species
     */
    public void setTargetSpecies(String targetSpecies) {
        this.targetSpecies = targetSpecies;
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
     * @param geneId the new gene id
     */
    public void setGeneId(String geneId) {
        this.geneId = geneId;
    }

    /**
     * Covers every field, and the service changes geneId while streaming, so the hash shifts;
     * don't mutate a request while it is a map or set key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(delimiter, file, format, fromSpecies, geneId,
                reverse, targetSpecies, targetTaxon, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof EnsemblRequest))
            return false;
        EnsemblRequest other = (EnsemblRequest) obj;
        return Objects.equals(delimiter, other.delimiter) &&
                Objects.equals(file, other.file) &&
                Objects.equals(format, other.format) &&
                Objects.equals(fromSpecies, other.fromSpecies) &&
                Objects.equals(geneId, other.geneId) &&
                reverse == other.reverse &&
                Objects.equals(targetSpecies, other.targetSpecies) &&
                targetTaxon == other.targetTaxon &&
                Objects.equals(type, other.type);
    }

    /**
     * Builds the homology request uri.
     *
     * @param builder the builder
     * @return the uri
     */
    @JsonIgnore
    public URI build(UriBuilder builder) {
        // Values are bound as URI template variables and encoded by the builder, not pasted into
        // the path.
        Map<String, Object> uriVariables = new HashMap<String, Object>();
        uriVariables.put("geneId", geneId);
        builder = builder.path("/homology/id/{geneId}");

        if (format != null) {
            builder = builder.queryParam("format", "{format}");
            uriVariables.put("format", format);
        }
        if (type != null) {
            builder = builder.queryParam("type", "{type}");
            uriVariables.put("type", type);
        }
        // Default -1 and zero both leave target_taxon out of the query.
        if (targetTaxon > 0) {
            builder = builder.queryParam("target_taxon", "{target_taxon}");
            uriVariables.put("target_taxon", String.valueOf(targetTaxon));
        }
        if (targetSpecies != null) {
            builder = builder.queryParam("target_species",
                    "{target_species}");
            uriVariables.put("target_species", targetSpecies);
        }

        // Example: geneId "G1", defaults, taxon 10090 gives
        // /homology/id/G1?format=condensed&type=orthologues&target_taxon=10090.
        return builder.build(uriVariables);
    }

    /**
     * Gets the file.
     *
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the file.
     *
     * @param file the new file
     */
    public void setFile(File file) {
        this.file = file;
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
     * Gets the from species.
     *
     * @return the from species
     */
    public String getFromSpecies() {
        return fromSpecies;
    }

    /**
     * Sets the from species.
     *
     * @param species the new from species
     */
    public void setFromSpecies(String species) {
        this.fromSpecies = species;
    }

    /**
     * To mouse.
     *
     * @param geneId the gene id
     * @return the ensembl request
     */
    public static EnsemblRequest toMouse(String geneId) {
        EnsemblRequest req = new EnsemblRequest();
        req.setGeneId(geneId);
        // Targets by taxon, so targetSpecies stays null and only target_taxon is sent.
        req.setTargetTaxon(10090);
        return req;
    }

    /**
     * To species.
     *
     * @param geneId the gene id
     * @param species the species
     * @return the ensembl request
     */
    public static EnsemblRequest toSpecies(String geneId, String species) {
        EnsemblRequest req = new EnsemblRequest();
        req.setGeneId(geneId);
        // Targets by name; targetTaxon stays -1, so only target_species is sent.
        req.setTargetSpecies(species);
        return req;
    }

    /**
     * Checks if is reverse.
     *
     * @return true, if is reverse
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Sets the reverse.
     *
     * @param reverse the new reverse
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

}
