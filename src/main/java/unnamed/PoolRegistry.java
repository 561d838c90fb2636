/*
 * Lazily created singleton that wraps a vector of entries. getLastIndex returns the index of the
 * last entry as an Integer, which is -1 while the vector is empty.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.MediaException;

public final class PoolRegistry {

    private Vector entries;
    private static PoolRegistry instance;

    private PoolRegistry() {
        this.entries = new Vector();
    }

    public static synchronized PoolRegistry getInstance() {
        if (instance == null) {
            instance = new PoolRegistry();
        }
        return instance;
    }

    public final Integer getLastIndex() throws IOException, MediaException {
        return new Integer(this.entries.size() - 1);
    }
}
