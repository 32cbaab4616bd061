// Stand-in for Cloud Firestore (not served here): documents kept for real as JSON files in the stand-in folder
// (com.google.firebase.StandInFolder, subfolder "firestore"); reads, writes and queries run on this machine.
package com.google.firebase.firestore;

import com.google.firebase.StandInFolder;

import java.io.File;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final DocumentStore store;
    private final File root;

    private FirebaseFirestore(File root) {
        this.root = root;
        store = new DocumentStore(root);
    }

    public static synchronized FirebaseFirestore getInstance() {
        File root = StandInFolder.get("firestore");
        if (instance == null || !instance.root.equals(root)) {
            instance = new FirebaseFirestore(root);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trim(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trim(documentPath));
    }

    static String trim(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        return p;
    }
}
