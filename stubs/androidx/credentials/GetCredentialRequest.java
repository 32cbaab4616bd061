// Stand-in for androidx.credentials (Credential Manager): see CredentialManager.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /**
         * An empty option list is accepted here; Credential Manager's request rejects one.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
