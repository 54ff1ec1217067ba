/*
 * Checked exception that the homology generation path throws, either with a message when the input
 * file is missing or wrapping a reader failure as its cause.
 */
package org.lanlatra.homology.service.controller;

/**
 *
 *         Exception for wrapping ensembl exceptions.
 */
public class EnsemblException extends Exception {

    private static final long serialVersionUID = -7143180612259921831L;

    public EnsemblException() {
        super();
    }

    /**
     * Forwards both flags unchanged, so callers can turn off suppression and stack trace capture.
     */
    public EnsemblException(String message, Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public EnsemblException(String message, Throwable cause) {
        super(message, cause);
    }

    public EnsemblException(String message) {
        super(message);
    }

    public EnsemblException(Throwable cause) {
        super(cause);
    }

}
