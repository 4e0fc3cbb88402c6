/*
 * A base for the app's activities. It works out which eGuide a screen is about, ties Volley
 * requests to the activity's lifetime, and shows download outcomes and network errors as toasts.
 * While resumed, it listens for the downloader's finished broadcast and tracks the screen. On
 * destroy it cancels every request that sendRequest tagged with this activity. Subclasses call
 * setProgressVisible, applyActionbarStyle and showList to fill the shared progress, action-bar and
 * list layouts.
 */
package com.zalvalor.eguide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.parseNetworkError

/**
 * Is itself a Volley error listener, so subclasses can pass `this` as the errorListener of the
 * requests they send.
 */
abstract class BaseActivity : AppCompatActivity(), Response.ErrorListener {
    /**
     * The cast throws if the manifest's application class is not MegApplication.
     */
    val megApplication: MegApplication
        get() = application as MegApplication

    /** The "eguide-slug" extra, else the deep link's eGuide, else the selected one. */
    val eGuideSlug: String
        get() = intent.getStringExtra(EXTRA_EGUIDE_SLUG) ?: eGuideDeepLink?.eGuideSlug
                ?: megApplication.eGuideManager.getSelectedEGuideSlug()

    /**
     * Parsed again from intent.data on each read; null when there is no data URI or the URI has no
     * host.
     */
    val eGuideDeepLink: EGuideDeepLink?
        get() = EGuideDeepLink.parse(intent.data)

    /** A link of the form eguide://eguide-slug/section-slug; it is deep when it names a section. */
    class EGuideDeepLink(val eGuideSlug: String, val sectionSlug: String?) {
        val isDeep get() = sectionSlug != null

        // Only valid for deep links: sectionSlug!! throws when isDeep is false.
        fun createIntent(context: Context) = SectionActivity.createIntent(context, eGuideSlug, sectionSlug!!)

        companion object {
            fun parse(uri: Uri?) = uri?.host?.let { EGuideDeepLink(it, uri.pathSegments.firstOrNull()) }
        }
    }

    private val downloadFinishedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing success extra counts as a stopped download.
            val success = intent.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false)
            Toast.makeText(context, if (success) getString(R.string.eguide_downloaded,
                    intent.getStringExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SLUG))
                    else getString(R.string.download_stopped), Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so a download that finishes while this
        // activity is in the background shows no toast from it.
        registerReceiver(downloadFinishedReceiver, IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED))
        // Uses the null-tolerant lookup because eGuideSlug throws NoSelectedEGuide when it has no
        // extra, no deep link and no selection.
        megApplication.analytics.trackScreen(javaClass.simpleName,
                megApplication.analytics.getEGuideExtras(getEGuideSlugOrNull()))
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        unregisterReceiver(downloadFinishedReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending request that sendRequest tagged with this activity; Volley delivers
        // nothing for cancelled requests.
        megApplication.volley.requestQueue.cancelAll(this)
    }

    fun sendRequest(request: Request<*>) {
        // The tag is what onDestroy's cancelAll matches on.
        request.tag = this
        megApplication.volley.requestQueue.add(request)
    }

    override fun onErrorResponse(error: VolleyError) {
        Toast.makeText(this, parseNetworkError(error, this), Toast.LENGTH_LONG).show()
    }

    /** Shows the progress view and hides the content view while [visible], and the other way round. */
    fun setProgressVisible(visible: Boolean, contentViewId: Int? = null) {
        // Either view may be absent from the layout; findViewById then returns null and the change
        // is skipped.
        findViewById<View>(R.id.progress)?.visibility = if (visible) View.VISIBLE else View.GONE
        // Without contentViewId, only the progress view changes.
        contentViewId?.let { findViewById<View>(it)?.visibility = if (visible) View.GONE else View.VISIBLE }
    }

    /**
     * Puts the eGuide's (or the section's) name, colour and logo on the action bar. Returns true
     * when the logo must be fetched first; the activity is then recreated once it has arrived.
     */
    fun applyActionbarStyle(eGuide: EGuideContent, section: Section?): Boolean {
        title = section?.name ?: eGuide.name
        val actionBar = supportActionBar ?: return false
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        eGuide.color?.let { actionBar.setBackgroundDrawable(ColorDrawable(Color.parseColor(it))) }
        val logo = eGuide.logo ?: return false
        // ImageLoader.get calls onResponse synchronously with isImmediate true before it returns.
        // A cached bitmap is set on the bar at once, while a null bitmap means a network fetch has
        // started. That sets fetching before the return below.
        var fetching = false
        megApplication.volley.imageLoader.get(megApplication.eGuideManager.backend.prependBaseUrl(logo),
                object : ImageLoader.ImageListener {
                    override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                        val bitmap = response.bitmap
                        // When the fetched bitmap later arrives with isImmediate false, the
                        // activity is recreated. The next call then finds the logo in the loader's
                        // cache and sets it immediately.
                        if (bitmap == null) fetching = true
                        else if (!isImmediate) recreate()
                        else {
                            actionBar.setLogo(BitmapDrawable(resources, bitmap))
                            actionBar.setDisplayUseLogoEnabled(true)
                            actionBar.setDisplayShowHomeEnabled(true)
                        }
                    }

                    // Logo load errors are shown as the activity's network error toast.
                    override fun onErrorResponse(error: VolleyError) = this@BaseActivity.onErrorResponse(error)
                })
        return fetching
    }

    /** Lists [items] in the list layout, or [emptyText] when there are none. */
    fun showList(items: List<Any>, emptyText: Int, onItemClick: (Int) -> Unit) {
        setProgressVisible(false)
        val list = findViewById<ListView>(R.id.list)
        // The list shows tvEmpty, with emptyText, when the adapter has no items.
        list.emptyView = findViewById<TextView>(R.id.tvEmpty).apply { setText(emptyText) }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        // The position passed on indexes [items] in the same order as they are listed.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> onItemClick(position) }
    }

    companion object {
        /**
         * Key shared by the intents of DisclaimerActivity, PushMessageListActivity and
         * SearchActivity.
         */
        const val EXTRA_EGUIDE_SLUG = "eguide-slug"
    }
}
