package gr.dorbeno.sfa.utils.files;

import java.io.IOException;

/**
 * Reads the text of a file given by its path, e.g. a configuration file; null when there is none.
 */
public interface IFileReader {
    String read(String path) throws IOException;
}
