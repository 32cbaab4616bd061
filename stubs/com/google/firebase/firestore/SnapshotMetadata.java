// Stand-in for Firestore's SnapshotMetadata: every stand-in result is read from the store folder, none from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata FROM_STORE = new SnapshotMetadata();

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
