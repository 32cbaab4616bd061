// Stand-in for Firebase Installations: the served SDK (17.2.0) needs an API key and Google's installations
// server, which can't be had here. This one issues a local installation token, kept in the stand-in folder
// (com.google.firebase.StandInFolder, file installations/token) so that it stays the same across starts.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandInFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseInstallations {
    private final File tokenFile;

    private FirebaseInstallations(File tokenFile) {
        this.tokenFile = tokenFile;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(new File(StandInFolder.get("installations"), "token"));
    }

    /** The installation's token; forceRefresh issues a new one. */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        try {
            if (forceRefresh || !tokenFile.isFile()) {
                Files.write(tokenFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            String token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
            return Tasks.forResult(new InstallationTokenResult(token));
        } catch (IOException e) {
            return Tasks.forException(new FirebaseException("installation token: " + e.getMessage()));
        }
    }
}
