// Stand-in helper (no Firebase class): the folder on this machine where the Firestore, Storage, Auth and
// Remote Config stand-ins keep their data. Setting: the system property "firebase.standin.dir"; default
// <app files dir>/firebase-standin (the app context comes from the FirebaseApp that MyApplication starts).
package com.google.firebase;

import java.io.File;

public final class StandInFolder {
    public static final String PROPERTY = "firebase.standin.dir";

    private StandInFolder() {
    }

    public static File get() {
        String dir = System.getProperty(PROPERTY);
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-standin");
        root.mkdirs();
        return root;
    }

    public static File get(String part) {
        File f = new File(get(), part);
        f.mkdirs();
        return f;
    }
}
