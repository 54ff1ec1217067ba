package org.lanlatra.domain;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: a GTF line whose feature
 * column is "gene".
 */
public class Gene extends GeneticEntity {

    public Gene(String geneId) {
        super(geneId);
    }

}
