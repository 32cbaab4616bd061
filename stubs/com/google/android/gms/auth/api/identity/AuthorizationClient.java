// Stand-in for Google Identity's AuthorizationClient (play-services-auth), a sign-in service that can't
// run under Robolectric: the signed-in local account (localsignin.LocalAccount) grants what is asked
// at once with its access token, which the local Drive server (localdrive.LocalDriveServer)
// accepts; with no account signed in, authorization fails with SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import localsignin.LocalAccount;

public class AuthorizationClient {
    private final Activity activity;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (!LocalAccount.isSignedIn(activity)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new AuthorizationResult(LocalAccount.accessToken(activity)));
    }

    /** No consent screen is ever shown, so no result comes back through an intent. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        throw new ApiException(new Status(CommonStatusCodes.CANCELED));
    }
}
