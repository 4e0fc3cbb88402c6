/*
 * Settings screen for the eGuide named by eGuideSlug. The draft switch and the logout button are
 * visible only while the account manager reports a login. The download button is always wired and
 * starts the downloader service. Both a draft change and a logout drop cached eGuide content, so
 * the next load fetches it again.
 */
package com.zalvalor.eguide.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.eguide.EGuideDownloaderService

/** Draft mode (when logged in), the offline download and log out for an eGuide. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val eGuideManager = megApplication.eGuideManager
        val loggedInVisibility = if (megApplication.accountManager.isLoggedIn) View.VISIBLE else View.GONE

        findViewById<CompoundButton>(R.id.switchDraft).apply {
            visibility = loggedInVisibility
            // The checked state is set before the listener is attached, so showing the stored
            // value does not call setEGuideDraft.
            isChecked = eGuideManager.isDraftEGuide(eGuideSlug)
            setOnCheckedChangeListener { _, checked ->
                eGuideManager.setEGuideDraft(eGuideSlug, checked)
                // Removing the cached copy means the next load reflects the new draft setting
                // rather than the content loaded before the switch.
                megApplication.eGuideLoader.removeFromCache(eGuideSlug)
            }
        }
        findViewById<View>(R.id.btnDownload).setOnClickListener {
            startService(EGuideDownloaderService.createIntent(this, eGuideSlug))
        }
        findViewById<View>(R.id.btnLogout).apply {
            visibility = loggedInVisibility
            setOnClickListener {
                megApplication.accountManager.logOut()
                eGuideManager.disableDraftMode()
                megApplication.eGuideLoader.eGuideCache.evictAll()
                finish()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
                Intent(context, SettingsActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
