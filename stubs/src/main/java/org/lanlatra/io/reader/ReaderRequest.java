package org.lanlatra.io.reader;

import java.io.File;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: the file to read and the
 * species it describes.
 */
public class ReaderRequest {

    private final String species;
    private final File file;

    public ReaderRequest(String species, File file) {
        this.species = species;
        this.file = file;
    }

    public String getSpecies() {
        return species;
    }

    public File getFile() {
        return file;
    }

}
