package org.lanlatra.homology.service.function;

/**
 *
 *         Unchecked exception for failures in reading or importing homology files, so that it can
 *         leave Consumer.accept.
 */
public class ParseException extends RuntimeException {

  private static final long serialVersionUID = 3418052247136945921L;

  public ParseException(String message) {
    super(message);
  }

  public ParseException(Throwable cause) {
    super(cause);
  }

}
