/*
 * Runs one eGuide download per intent as a foreground service. onHandleIntent reads the slug,
 * shows an ongoing progress notification under id 1 and drives EGuideDownloader, whose progress
 * callback updates that notification. A CancelListener, registered only while the download runs,
 * calls downloader.cancel() when a cancel broadcast for the same slug arrives. The resulting
 * CancelledException, bare or wrapped in an ExecutionException, leads to the eGuide's content
 * being deleted. Success, cancellation and ExecutionException failures each end with an
 * ACTION_DOWNLOAD_FINISHED broadcast carrying the slug and a success flag, while result messages
 * use notification id 2.
 */
package com.zalvalor.eguide.eguide

import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.getRootCause
import com.zalvalor.eguide.utils.parseNetworkError
import io.sentry.Sentry
import java.util.concurrent.ExecutionException

class EGuideDownloaderService : IntentService("eGuide Downloader") {
    /**
     * Lazy, so the cast to MegApplication waits until first use, after the service is attached to
     * its application.
     */
    val megApplication by lazy { application as MegApplication }
    val accountManager: AccountManager by lazy { megApplication.accountManager }
    val requestQueue: RequestQueue by lazy { megApplication.volley.requestQueue }
    val downloadedContentDao: DownloadedContentDao by lazy { megApplication.database.downloadedContentDao }
    /**
     * Assigned at the start of each onHandleIntent call and reused by the progress callback to
     * rebuild the notification.
     */
    lateinit var notificationBuilder: NotificationCompat.Builder

    private val TAG = "eGuide Downloader"

    // Android 12+ requires a mutability flag on PendingIntents.
    val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * The button broadcasts createCancelIntent's ACTION_CANCEL intent, which the CancelListener of
     * the matching download acts on.
     */
    fun createCancelAction(eGuideSlug: String) : NotificationCompat.Action =
        NotificationCompat.Action(0,
            getString(R.string.cancel),
            PendingIntent.getBroadcast(applicationContext, 0,
                createCancelIntent(eGuideSlug), PENDING_INTENT_FLAGS )
        )

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // An intent without a slug returns before any notification is shown or the service goes to
        // the foreground.
        val eGuideSlug: String = intent.getStringExtra(EXTRA_EGUIDE_SLUG) ?: return

        notificationBuilder = NotificationCompat.Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setContentTitle(getText(R.string.app_name))
            .setContentText(getText(R.string.downloading_eguide))
            .setProgress(0, 0, true)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(createCancelAction(eGuideSlug) )

        val notification = notificationBuilder.build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(1, notification)

        // Uses the same id 1 as the notify call above, so each later notify(1) during the download
        // updates the foreground notification.
        startForeground(1, notification)

        // Download the Guide
        val downloader =
            EGuideDownloader(megApplication.eGuideManager.backend, this, accountManager, requestQueue, downloadedContentDao)

        val cancelListener = CancelListener(downloader, eGuideSlug)
        // Registered before the download starts so a cancel during the blocking call reaches it;
        // the finally block unregisters it.
        registerReceiver(cancelListener, IntentFilter(ACTION_CANCEL))

        try {
            // The callback's third argument is ignored; setProgress(total, progress, false)
            // switches to a determinate bar, so progress 30 of total 120 fills a quarter of it.
            val success = downloader.downloadEGuide(
                eGuideSlug,
                intent.getBooleanExtra(EXTRA_SKIP_EXISTING_IMAGES, false)
            ) { progress, total, _ ->
                // Update the ongoing notification with the download progress.
                notificationBuilder.setProgress(total, progress, false)
                notificationManager.notify(1, notificationBuilder.build())
            }

            // Drops any cached entry for this slug so a later load does not return the copy cached
            // before this download.
            megApplication.eGuideLoader.eGuideCache.remove(eGuideSlug)

            val successMessage = getString(R.string.eguide_downloaded, success)
            notifyUser(successMessage,
                HomeActivity.createIntent(this, success),
                R.drawable.ic_notification_done
            )
            onFinishDownload(eGuideSlug, true)
        } catch (e: ExecutionException) {
            // getRootCause looks through the wrapping, so a cancellation raised inside the
            // download is handled like the bare CancelledException below.
            if (getRootCause(e) is EGuideDownloader.CancelledException) {
                downloader.deleteEGuideContent(eGuideSlug, null)
                onFinishDownload(eGuideSlug, false) // Confirms to the user that it's stopped.
            } else {
                e.printStackTrace()
                Sentry.capture(e)
                val errorMessage =
                    (e.cause as? VolleyError)?.let { parseNetworkError(it, this) } ?: getString(R.string.unknown_error)

                notifyUser(errorMessage)
                onFinishDownload(eGuideSlug, false)
            }
        } catch (e: EGuideDownloader.CancelledException) {
            downloader.deleteEGuideContent(eGuideSlug, null)
            onFinishDownload(eGuideSlug, false) // Confirms to the user that it's stopped.
        } finally {
            // Runs on every path, including exceptions not caught above, so the receiver and
            // foreground notification never outlive this call.
            unregisterReceiver(cancelListener)
            stopForeground(true)
            notificationManager.cancel(1)
        }
    }

    private fun onFinishDownload(eGuideSlug: String, success: Boolean) {
        sendBroadcast(Intent(ACTION_DOWNLOAD_FINISHED)
            .putExtra(EXTRA_DOWNLOAD_FINISHED_SUCCESS, success)
            .putExtra(EXTRA_DOWNLOAD_FINISHED_SLUG, eGuideSlug)
        )
    }

    class CancelListener(val downloader: EGuideDownloader, val eGuideSlug: String): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Both the action and the slug must match, so cancelling one eGuide does not stop the
            // download of another.
            if (intent == null || intent.action != ACTION_CANCEL
                || intent.getStringExtra(EXTRA_EGUIDE_SLUG) != eGuideSlug)
                return

            downloader.cancel()
        }
    }

    fun notifyUser(message: CharSequence, intent: Intent? = null, icon: Int = R.drawable.ic_notification) {
        val notificationBuilder = NotificationCompat.Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
            .setSmallIcon(icon)
            .setContentTitle(getText(R.string.app_name))
            .setAutoCancel(true)
            .setContentText(message)

        if (intent != null) {
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(this, 0,
                    intent, PENDING_INTENT_FLAGS
                )
            )
        }
        // Id 2 differs from the progress id 1, so notificationManager.cancel(1) in
        // onHandleIntent's finally block leaves this message visible.
        NotificationManagerCompat.from(this).notify(2, notificationBuilder.build())
    }

    companion object {
        val ACTION_CANCEL = "com.zalvalor.eguide.eguide.EGuideDownloaderService.cancel"

        val EXTRA_EGUIDE_SLUG = "eguide-slug"
        val EXTRA_SKIP_EXISTING_IMAGES = "skip-existing-images"

        val ACTION_DOWNLOAD_FINISHED = "download-finish"
        val EXTRA_DOWNLOAD_FINISHED_SUCCESS = "success"
        /**
         * Same key string as EXTRA_EGUIDE_SLUG, so receivers read the slug from a finished
         * broadcast the same way as from a start intent.
         */
        val EXTRA_DOWNLOAD_FINISHED_SLUG = "eguide-slug"

        fun createIntent(
            context: Context,
            eGuideSlug: String,
            skipExistingImages: Boolean = false
        ): Intent =
            Intent(context, EGuideDownloaderService::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                .putExtra(EXTRA_SKIP_EXISTING_IMAGES, skipExistingImages)

        fun createCancelIntent(eGuideSlug: String): Intent =
            Intent(ACTION_CANCEL).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)

        fun cancelDownload(context: Context, eGuideSlug: String) {
            context.sendBroadcast(createCancelIntent(eGuideSlug))
        }
    }
}
