package org.lanlatra.io.reader;

import java.util.stream.Stream;

/**
 * Stand-in for the maker's GTF reader library, which can't be had here: streams the entities of a
 * file as it is read.
 */
public interface StreamReader<T> {

    Stream<T> stream() throws ReaderException;

}
