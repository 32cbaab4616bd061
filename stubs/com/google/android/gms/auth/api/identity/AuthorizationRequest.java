// Stand-in for Google Identity's authorization request (play-services-auth): see AuthorizationClient,
// which grants the local account's token whatever scopes are asked.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setRequestedScopes(List<Scope> scopes) {
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
