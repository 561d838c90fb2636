package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text resource line by line; the line terminator, "\n" or "\r\n", is not returned.
 */
public final class ResourceLineReader {

    private InputStream input;

    public ResourceLineReader(String path) {
        // A path without a leading slash is resolved against this class's package.
        input = getClass().getResourceAsStream(path);
    }

    /**
     * Returns null at the end of the file.
     */
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte becomes one char; "\r" is dropped wherever it appears.
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // A last line with no terminator is still returned.
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    public final void close() {
        try {
            input.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
