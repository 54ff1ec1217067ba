package org.lanlatra.io.reader;

import java.io.File;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: the file to read. The
 * species it describes is not needed to read a GTF file.
 */
public class ReaderRequest {

    private final File file;

    public ReaderRequest(String species, File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
