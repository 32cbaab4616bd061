// Stand-in for androidx.credentials (Credential Manager), a sign-in service that can't run under
// Robolectric: see CredentialManager. A credential of a type with its data.
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    protected Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }
}
