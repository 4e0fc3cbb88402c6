/*
 * Loads an eGuide's content and metadata, either from files saved on the device or over the
 * network through a Volley queue, and hands the pair to callers. loadEGuideAsync first checks a
 * two-entry LRU cache, then registers the caller in a per-slug listener list so that concurrent
 * requests for one slug share a single load. Non-draft guides with a saved content file are read
 * in the background and fall back to a download if that read fails. Other guides fetch
 * current-version metadata first (draft guides build it locally) and then the content. Successes
 * reach onEGuideLoaded and network errors reach onEGuideError; both notify the slug's listeners
 * and then drop its list, and cancel() drops every request tagged with this loader and every list.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.util.ArrayMap
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.Response.ErrorListener
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject

import io.sentry.Sentry

import timber.log.Timber

class EGuideLoader(
        val context: Context,
        val accountManager: AccountManager,
        val analytics: AnalyticsTracker,
        val eGuideManager: EGuideManager
) {
    private val requestQueue = VolleySingleton(context).requestQueue

    /**
     * Holds at most two slugs. Both disk loads and downloads are put here before listeners run, so
     * a repeated loadEGuideAsync for a recent guide answers at once.
     */
    internal val eGuideCache = LruCache<String, Pair<EGuideContent, EGuideMeta>>(2)
    /**
     * A key being present means a load for that slug is in flight. Each entry pairs a success
     * callback with an optional error listener.
     */
    private val eGuideListeners = ArrayMap<String, MutableList<Pair<(EGuideContent, EGuideMeta) -> Unit, ErrorListener?>>>(1)

    fun loadEGuideMetaAsync(eGuideSlug: String,
                            errorListener: ErrorListener?,
                            eGuideMetaListener: (EGuideMeta) -> Unit) {
        // Goes through sendRequest, so the metadata request is tagged and cancel() stops it too.
        sendRequest(EGuideCurrentVersionRequest(eGuideManager.backend, eGuideSlug, errorListener,
                eGuideMetaListener,
                accountManager))
    }

    fun loadSavedEGuideAsync(slug: String) {
        Timber.d("Loading saved eGuide $slug")
        // Any exception from loadSavedEGuide, including the IllegalStateException for a missing
        // file, switches to a non-draft download. The listeners already queued under the slug are
        // then served by the network path.
        doAsync(
                executor = { loadSavedEGuide(slug) },
                errorListener = {
                    // fallback to download over the network
                    Sentry.capture(it)
                    it.printStackTrace()
                    Timber.e("Failed to load eGuide from local storage. Fallback to downloading over network.")
                    downloadEGuide(slug,
                            draft = false)
                },
                resultListener = {
                    eGuideCache.put(slug, it)
                    it.first.trackingId?.let { analytics.addEGuideTrackingId(slug, it) }
                    onEGuideLoaded(it)
                }
        )
    }

    fun loadEGuideAsync(eGuideSlug: String,
                        errorListener: ErrorListener?,
                        onLoadListener: (EGuideContent, EGuideMeta) -> Unit) {
        // A cache hit calls the listener directly on the calling thread and never touches the
        // listener list.
        eGuideCache.get(eGuideSlug).let { guide ->
            if (guide == null) {
                val draft = eGuideManager.isDraftEGuide(eGuideSlug)
                // While a load for this slug is in flight, later callers only join the listener
                // list, so one request serves them all; the list is removed once the load succeeds
                // or fails, or when cancel() drops it.
                if (eGuideListeners.containsKey(eGuideSlug)) {
                    Timber.d("eGuide ${eGuideSlug} already loading. Adding listener to the queue")
                    eGuideListeners[eGuideSlug]!!.add(onLoadListener to errorListener)
                } else {
                    Timber.d("eGuide ${eGuideSlug} will be loaded")
                    eGuideListeners[eGuideSlug] = mutableListOf(onLoadListener to errorListener)
                    // Draft guides always skip the saved copy and are downloaded.
                    if (!draft && isEGuideDownloaded(eGuideSlug)) {
                        loadSavedEGuideAsync(eGuideSlug)
                    } else {
                        downloadEGuide(eGuideSlug, draft)
                    }
                }
            } else {
                onLoadListener(guide.first, guide.second)
            }
        }
    }

    /**
     * Listeners are looked up by the slug inside the loaded content, so this relies on that slug
     * matching the key used in loadEGuideAsync.
     */
    internal fun onEGuideLoaded(content: Pair<EGuideContent, EGuideMeta>) {
        val slug = content.first.slug

        Timber.d("eGuide finished loading: $content. Notifying ${eGuideListeners[slug]?.size} listeners.")

        eGuideListeners[slug]?.forEach {
            it.first(content.first, content.second)
        }

        // Removal happens after notifying, so the next uncached call starts a fresh load. If
        // cancel() already cleared the list, nothing is notified.
        eGuideListeners.remove(slug)
    }

    private fun onEGuideError(eGuideSlug: String, error: VolleyError) {

        Timber.d("eGuide loading error: $error. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")

        // Only error listeners run here. Null ones are skipped and the success callbacks are never
        // called.
        eGuideListeners[eGuideSlug]?.forEach {
            it.second?.onErrorResponse(error)
        }

        eGuideListeners.remove(eGuideSlug)
    }

    private fun downloadEGuide(eGuideSlug: String, draft: Boolean) {
        // One listener covers both the metadata and the content request, so a failure at either
        // step reaches onEGuideError.
        val errorListener = ErrorListener { error -> this.onEGuideError(eGuideSlug, error) }

        if (draft) {
            // Draft guides skip the metadata request and use meta built from the backend's draft
            // version instead.
            downloadContent(eGuideSlug, errorListener,
                    EGuideMeta(eGuideManager.backend.getEguideDraftVersion(eGuideSlug), Int.MAX_VALUE, 9, ""))
        } else {
            loadEGuideMetaAsync(eGuideSlug, errorListener,
                    { downloadContent(eGuideSlug, errorListener, it) })
        }
    }

    private fun downloadContent(eGuideSlug: String,
                                errorListener: ErrorListener,
                                eGuideMeta: EGuideMeta) {
        Timber.d("Downloading eGuide: $eGuideSlug")
        // The content URL comes from the metadata. On success the pair is cached and its tracking
        // id registered before listeners are notified.
        sendRequest(EGuideContentRequest(
                eGuideMeta.url,
                errorListener,
                { eGuide ->
                    Timber.d("Downloaded eGuide content: $eGuide")
                    eGuideCache.put(eGuideSlug, eGuide to eGuideMeta)
                    eGuide.trackingId?.let { analytics.addEGuideTrackingId(eGuideSlug, it) }
                    onEGuideLoaded(eGuide to eGuideMeta)
                },
                accountManager))
    }

    fun sendRequest(request: Request<*>) {
        // Tagging every request with this loader is what lets cancel() cancel them all with a
        // single cancelAll call.
        request.tag = this
        requestQueue.add(request)
    }

    fun cancel() {
        requestQueue.cancelAll(this)
        // The cache is left as it is. A background disk load that is still running can finish
        // later and find no listeners for its slug.
        eGuideListeners.clear()
    }

    /**
     * Only the content file is checked, but loadSavedEGuide also reads the meta file.
     */
    fun isEGuideDownloaded(eGuideSlug: String) = getEGuideContentFile(context, eGuideSlug).exists()

    fun loadSavedEGuide(eGuideSlug: String): Pair<EGuideContent, EGuideMeta> {
        if (!isEGuideDownloaded(eGuideSlug))
            throw IllegalStateException("eGuide ${eGuideSlug} is not downloaded")
        return readObject<EGuideContent>(getEGuideContentFile(context, eGuideSlug)) to readObject(getEGuideMetaFile(context, eGuideSlug))
    }

    /**
     * Reads the saved versionNumber in the background and then asks the server for current
     * metadata. A read error is only printed and a network error is ignored by the empty listener.
     */
    fun checkContentUpdate(eGuideSlug: String, updateListener: (EGuideMeta) -> Unit) {
        doAsync(
                executor = {
                    readObject<EGuideMeta>(getEGuideMetaFile(context, eGuideSlug)).versionNumber
                },
                errorListener = { it.printStackTrace() },
                resultListener = { currentVersion ->
                    loadEGuideMetaAsync(eGuideSlug, ErrorListener {

                    }, { meta ->
                        // only notify when the server has a newer version than the saved one
                        if (meta.versionNumber > currentVersion) updateListener(meta)
                    })
                }
        )
    }

    /**
     * After removal the next loadEGuideAsync reloads the guide from disk or the network.
     */
    fun removeFromCache(eGuideSlug: String) = eGuideCache.remove(eGuideSlug)
}
