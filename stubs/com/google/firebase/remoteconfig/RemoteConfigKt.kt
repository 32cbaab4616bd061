// Stand-in for the Remote Config Kotlin extension Firebase.remoteConfig.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
