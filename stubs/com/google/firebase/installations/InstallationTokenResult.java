// Stand-in for Firebase Installations' InstallationTokenResult.
package com.google.firebase.installations;

public class InstallationTokenResult {
    /**
     * Holds only the token, without the creation and expiry timestamps the library's result has.
     */
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
