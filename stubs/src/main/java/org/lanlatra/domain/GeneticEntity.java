package org.lanlatra.domain;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: one feature line of a GTF
 * file, known by its gene_id attribute.
 */
public class GeneticEntity {

    private final String geneId;

    public GeneticEntity(String geneId) {
        this.geneId = geneId;
    }

    public String getGeneId() {
        return geneId;
    }

}
