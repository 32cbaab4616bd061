// Stand-in helper (no Firebase class): the folder on this machine where the Firestore, Storage, Auth and
// Remote Config stand-ins keep their data. Setting: the system property "firebase.standin.dir"; default
// <app files dir>/firebase-standin of the running Application (else of the FirebaseApp's context).
package com.google.firebase;

import android.content.Context;

import java.io.File;

public final class StandInFolder {
    public static final String PROPERTY = "firebase.standin.dir";

    private StandInFolder() {
    }

    public static File get() {
        String dir = System.getProperty(PROPERTY);
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(application().getFilesDir(), "firebase-standin");
        root.mkdirs();
        return root;
    }

    private static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException ignored) {
            // not on an Android runtime: the FirebaseApp's context below
        }
        return FirebaseApp.getInstance().getApplicationContext();
    }

    public static File get(String part) {
        File f = new File(get(), part);
        f.mkdirs();
        return f;
    }
}
