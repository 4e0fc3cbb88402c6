/*
 * Application class that builds the app's shared services lazily and creates the downloader's
 * notification channel at start-up. Each service is built once per process, on first access.
 * Analytics and eGuideLoader pull in eGuideManager, volley and accountManager when they are first
 * used, so the declaration order of the lazy properties does not matter.
 */
package com.zalvalor.eguide

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.db.MegDatabase
import com.zalvalor.eguide.eguide.EGuideLoader
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.login.AccountManager
import timber.log.Timber

class MegApplication : Application() {
    val accountManager by lazy { AccountManager(this) }
    val volley by lazy { VolleySingleton(this) }
    val database by lazy { MegDatabase(this) }
    val eGuideManager by lazy { EGuideManager(this) }
    val analytics by lazy { AnalyticsTracker(this, eGuideManager.api, volley.requestQueue) }
    val eGuideLoader by lazy { EGuideLoader(this, accountManager, analytics, eGuideManager) }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older versions skip this.
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                    NOTIFICATION_CHANNEL_DOWNLOADER, getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW))
        }
    }

    companion object {
        /**
         * Id of the channel created in onCreate.
         */
        const val NOTIFICATION_CHANNEL_DOWNLOADER = "downloader"
    }
}
