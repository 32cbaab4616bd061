// Stand-in for androidx.credentials (Credential Manager): see androidx.credentials.CredentialManager.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence message) {
        super(message);
    }
}
