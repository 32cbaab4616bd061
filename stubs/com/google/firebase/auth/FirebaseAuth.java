// Stand-in for Firebase Authentication (not served here): anonymous sign-in only, the signed-in user's uid kept
// in the stand-in folder (com.google.firebase.StandInFolder, file auth/current-user) as the real SDK keeps it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandInFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseAuth {
    private final File userFile;

    private FirebaseAuth(File userFile) {
        this.userFile = userFile;
    }

    public static FirebaseAuth getInstance() {
        // Each call builds a new object over the same file, unlike Firebase, which returns one
        // shared instance per app.
        return new FirebaseAuth(new File(StandInFolder.get("auth"), "current-user"));
    }

    public FirebaseUser getCurrentUser() {
        try {
            return userFile.isFile()
                    ? new FirebaseUser(new String(Files.readAllBytes(userFile.toPath()), StandardCharsets.UTF_8).trim())
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = getCurrentUser();
        try {
            if (user == null) {
                user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
                Files.write(userFile.toPath(), user.getUid().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return Tasks.forException(new FirebaseException("sign-in failed: " + e.getMessage()));
        }
        FirebaseUser signedIn = user;
        // The task is already complete when returned, unlike Firebase, whose sign-in task
        // completes later.
        return Tasks.forResult(() -> signedIn);
    }
}
