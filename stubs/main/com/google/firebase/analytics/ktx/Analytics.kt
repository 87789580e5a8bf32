/*
 * Stand-in for the Kotlin extension of com.google.firebase:firebase-analytics-ktx, which no
 * package registry here serves. Like
 * the real one, it hands out the FirebaseAnalytics of the default FirebaseApp.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
