/*
 * Closeable whose close declares no IOException, so callers need not catch it.
 */
package app.io;

import java.io.Closeable;

public interface ClosableResource extends Closeable {
    @Override
    void close();


}
