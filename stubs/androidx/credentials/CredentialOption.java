// Stand-in for androidx.credentials (Credential Manager): see CredentialManager. What kind of credential
// a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
