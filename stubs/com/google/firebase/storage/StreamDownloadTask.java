// Stand-in for Storage's StreamDownloadTask: opens the file of a StorageReference as a stream.
package com.google.firebase.storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Completes or fails in its constructor from a local file; Firebase's task downloads in the
 * background, reporting progress as bytes arrive.
 */
public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(StorageReference ref) {
        try {
            long size = ref.file().length();
            if (!ref.file().isFile()) {
                throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                        "Object does not exist at location " + ref.getPath().substring(1));
            }
            complete(new TaskSnapshot(size, new FileInputStream(ref.file())));
        } catch (StorageException e) {
            fail(e);
        } catch (IOException e) {
            fail(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
    }

    public class TaskSnapshot {
        private final long totalByteCount;
        private final InputStream stream;

        TaskSnapshot(long totalByteCount, InputStream stream) {
            this.totalByteCount = totalByteCount;
            this.stream = stream;
        }

        public long getBytesTransferred() {
            return totalByteCount;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public InputStream getStream() {
            return stream;
        }

        public StreamDownloadTask getTask() {
            return StreamDownloadTask.this;
        }
    }
}
