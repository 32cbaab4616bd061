// Stand-in for Google Identity's authorization API (play-services-auth), a sign-in service that can't run
// under Robolectric: see AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
