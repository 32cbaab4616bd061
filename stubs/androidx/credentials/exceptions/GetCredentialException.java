// Stand-in for androidx.credentials (Credential Manager): see androidx.credentials.CredentialManager.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    private final String type;

    protected GetCredentialException(String type, CharSequence message) {
        super(message == null ? null : message.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
