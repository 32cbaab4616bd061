// Stand-in for androidx.credentials (Credential Manager): see CredentialManager.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
