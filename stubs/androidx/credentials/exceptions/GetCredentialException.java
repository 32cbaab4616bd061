// Stand-in for androidx.credentials (Credential Manager): see androidx.credentials.CredentialManager.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
