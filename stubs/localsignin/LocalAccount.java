// Part of the sign-in stand-ins (androidx.credentials.CredentialManager, googleid, Identity's
// AuthorizationClient): the one local Google account of this machine, its signed-in state and its access
// token, kept in the app's preferences. Granting the token starts the local Drive server
// (localdrive.LocalDriveServer) for it.
package localsignin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.UUID;

import localdrive.LocalDriveServer;

public final class LocalAccount {
    public static final String EMAIL = "local.user@localhost";

    private LocalAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("local-sign-in", Context.MODE_PRIVATE);
    }

    public static boolean isSignedIn(Context context) {
        return prefs(context).getBoolean("signed-in", false);
    }

    public static void signIn(Context context) {
        prefs(context).edit().putBoolean("signed-in", true).commit();
    }

    public static void signOut(Context context) {
        prefs(context).edit().remove("signed-in").remove("token").commit();
    }

    public static GoogleIdTokenCredential credential() {
        Bundle data = new Bundle();
        data.putString("id", EMAIL);
        return GoogleIdTokenCredential.createFrom(data);
    }

    /** The account's Drive token: one per sign-in, and the local Drive server accepts it. */
    public static String accessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "local-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        LocalDriveServer.start(context, token);
        return token;
    }
}
