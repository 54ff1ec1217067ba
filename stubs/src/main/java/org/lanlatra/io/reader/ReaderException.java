package org.lanlatra.io.reader;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: a file that no reader
 * takes, or that cannot be read.
 */
public class ReaderException extends Exception {

    private static final long serialVersionUID = 5861740395126612710L;

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }

}
