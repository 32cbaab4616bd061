// Stand-in for androidx.credentials (Credential Manager): see androidx.credentials.CredentialManager.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
