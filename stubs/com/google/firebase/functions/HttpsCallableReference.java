// Stand-in for Cloud Functions' HttpsCallableReference: calls one function of the stand-in.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * Gives an already finished task, computed on this thread; the library calls the function over
     * HTTPS.
     */
    public Task<HttpsCallableResult> call(Object data) {
        try {
            if ("sharedLinks-reportInaccessibleSticker".equals(name)) {
                return Tasks.forResult(new HttpsCallableResult(
                        SharedLinksFunctions.reportInaccessibleSticker((Map<?, ?>) data)));
            }
            throw new FirebaseFunctionsException("Function not found: " + name,
                    FirebaseFunctionsException.Code.NOT_FOUND);
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }
}
