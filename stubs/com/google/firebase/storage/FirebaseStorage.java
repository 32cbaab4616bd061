// Stand-in for Cloud Storage for Firebase (not served here): files kept for real in the stand-in folder
// (com.google.firebase.StandInFolder, subfolder "storage"), one file per storage path.
package com.google.firebase.storage;

import com.google.firebase.StandInFolder;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(StandInFolder.get("storage"));
    }

    File root() {
        return root;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
