// Stand-in for Cloud Functions for Firebase (not served here): the callable functions the app calls run on this
// machine against the Firestore and Storage stand-ins (see SharedLinksFunctions).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
