// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase), which no registry here
// serves. It is only the receiver that the crashlytics extension in
// com.google.firebase.crashlytics.ktx hangs off; no Firebase service is rebuilt.
package com.google.firebase.ktx

object Firebase
