package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Stand-in for Firebase Analytics, which isn't served here: it only logs what it is given
 * (tag "FirebaseAnalytics").
 */
class FirebaseAnalytics private constructor() {
    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    /**
     * Only logs here; Firebase queues events for upload.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name ${params?.keySet()?.associateWith { params.get(it) }}")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
