// Stand-in for androidx.credentials (Credential Manager): see CredentialManager.
package androidx.credentials;

public class ClearCredentialStateRequest {
}
