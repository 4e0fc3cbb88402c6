/*
 * Tests the downloader service end to end against the stub backend. Each test builds and starts
 * the service itself, then waits through settle for the notifications it posts. Notification 1 is
 * the in-progress one with a cancel action, and notification 2 carries the result. The cases cover
 * saving content the loader later reads offline, removing saved files and records on cancel,
 * reporting a server error, and re-fetching only missing images.
 */
package com.zalvalor.eguide.eguide

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.stubs.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class EGuideDownloaderServiceTest : AppTest() {
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(notificationManager)

    private fun startDownload(intent: Intent) {
        // Robolectric records services that are started but does not run them, so the test creates
        // the service and delivers the start command itself.
        Robolectric.buildService(EGuideDownloaderService::class.java, intent).create().startCommand(0, 1)
    }

    /** Downloads through the service and gives the text of its result notification. */
    private fun download(slug: String, skipExistingImages: Boolean = false): CharSequence {
        startDownload(EGuideDownloaderService.createIntent(app, slug, skipExistingImages))
        assertTrue(settle { notifications.getNotification(2) != null })
        // Cancelling all notifications lets the next call wait for a fresh result notification
        // instead of finding the old one.
        return shadowOf(notifications.getNotification(2)).contentText.also { notificationManager.cancelAll() }
    }

    private fun images() = getEGuideDir(app, "hospital-nav").listFiles()!!.filter { it.name.startsWith("image-") }

    @Test
    fun aDownloadFromSettingsSavesWhatTheLoaderReadsOffline() {
        val settings = launch(SettingsActivity::class.java, SettingsActivity.createIntent(app, "hospital-nav"))
        settings.findViewById<View>(R.id.btnDownload).performClick()
        // The click only recorded the intent; this hands that same intent to the service.
        startDownload(shadowOf(app).nextStartedService)
        assertTrue(settle { notifications.getNotification(2) != null })
        assertEquals(app.getString(R.string.eguide_downloaded, "Hospital Navigation"),
                shadowOf(notifications.getNotification(2)).contentText)
        assertTrue(settle { notifications.getNotification(1) == null })
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.eguide_downloaded, "hospital-nav") })
        assertEquals(5, images().size)

        // After the cache is cleared, pointing the backend at an unreachable local port makes the
        // following load depend on the files just saved.
        app.getSharedPreferences("api", 0).edit().putString("backend-url", "http://localhost:1/").commit()
        app.eGuideLoader.removeFromCache("hospital-nav")
        var sections: List<String>? = null
        app.eGuideLoader.loadEGuideAsync("hospital-nav", null) { content, _ -> sections = content.sections.map { it.name } }
        assertTrue(settle { sections != null })
        assertEquals(listOf("Maps", "Parking", "Staff Rota"), sections)
    }

    @Test
    fun cancellingStopsTheDownloadAndRemovesWhatWasSaved() {
        startDownload(EGuideDownloaderService.createIntent(app, "hospital-nav"))
        val end = System.currentTimeMillis() + 5000
        // Waits until the service has registered its cancel receiver, so the cancel broadcast is
        // not sent before anyone listens.
        while (shadowOf(app).registeredReceivers.none { it.broadcastReceiver is EGuideDownloaderService.CancelListener }
                && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(app.getString(R.string.cancel), notifications.getNotification(1).actions[0].title)
        EGuideDownloaderService.cancelDownload(app, "hospital-nav")
        assertTrue(settle { notifications.getNotification(1) == null })
        // Gives the service time to finish cleaning up before files and database records are
        // checked.
        settle(500)
        assertFalse(getEGuideContentFile(app, "hospital-nav").exists())
        assertEquals(null, notifications.getNotification(2))
        assertEquals(null, app.database.downloadedContentDao.getFile("hospital-nav", backend.url + "media/banner.png"))
    }

    @Test
    fun aFailedDownloadNotifiesTheError() {
        assertEquals(app.getString(R.string.server_error, 404), download("missing"))
    }

    @Test
    fun skippingExistingImagesKeepsThemAndOnlyThem() {
        download("hospital-nav")
        // Setting every image's time to zero marks the old files, so any rewrite shows up as a
        // newer modification time.
        images().forEach { it.setLastModified(0) }
        File(app.database.downloadedContentDao.getFile("hospital-nav", backend.url + "media/logo.png")!!).delete()
        download("hospital-nav", skipExistingImages = true)
        // Of the five saved images, only the deleted logo is fetched again, leaving four
        // untouched. The plain download that follows rewrites all of them.
        assertEquals(4, images().count { it.lastModified() == 0L })
        download("hospital-nav")
        assertEquals(0, images().count { it.lastModified() == 0L })
    }
}
