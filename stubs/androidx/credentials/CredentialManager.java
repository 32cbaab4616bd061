// Stand-in for androidx.credentials' CredentialManager: a sign-in service (the platform's credential
// service or Play services) that can't run under Robolectric. It signs in the one local account of
// localsignin.LocalAccount: "Sign in with Google" picks it, and the silent request limited to
// authorized accounts finds it only once it has signed in; clearing the state signs it out.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

import java.util.concurrent.Executor;

import localsignin.LocalAccount;

public class CredentialManager {
    private final Context context;

    private CredentialManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            for (CredentialOption option : request.getCredentialOptions()) {
                boolean silent = option instanceof GetGoogleIdOption
                        && ((GetGoogleIdOption) option).getFilterByAuthorizedAccounts();
                if (option instanceof GetSignInWithGoogleOption || (option instanceof GetGoogleIdOption
                        && (!silent || LocalAccount.isSignedIn(this.context)))) {
                    LocalAccount.signIn(this.context);
                    callback.onResult(new GetCredentialResponse(LocalAccount.credential()));
                    return;
                }
            }
            callback.onError(new NoCredentialException("No credentials available"));
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> {
            LocalAccount.signOut(context);
            callback.onResult(null);
        });
    }
}
