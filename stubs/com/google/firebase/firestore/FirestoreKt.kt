// Stand-in for the Firestore Kotlin extension Firebase.firestore (the Firestore stand-in's instance).
package com.google.firebase.firestore

import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
