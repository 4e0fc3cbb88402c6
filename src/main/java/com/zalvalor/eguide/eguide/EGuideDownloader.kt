/*
 * Saves an eGuide's data into the app's private files for offline reading, using blocking Volley
 * futures. downloadEGuide fetches the current-version meta, then the content it points to, then
 * each distinct image, and records each image file in DownloadedContentDao. Only at the end does
 * it write the meta and content objects. cancel may be called from another thread: it flags the
 * download, cancels queued requests and fails the future being waited on, so the blocked thread
 * wakes. All of an eGuide's files live under filesDir/eguides/<slug>.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.writeObject
import java.io.File

fun getEGuideDir(context: Context, eGuideSlug: String) = File(context.filesDir, "eguides/$eGuideSlug")

fun getEGuideContentFile(context: Context, eGuideSlug: String) = File(getEGuideDir(context, eGuideSlug), "content")

fun getEGuideMetaFile(context: Context, eGuideSlug: String) = File(getEGuideDir(context, eGuideSlug), "meta")

/**
 * Saves an eGuide for offline use: its current-version meta, its content and every image the
 * content names. Blocks the calling thread, which must not be the main thread.
 */
class EGuideDownloader(val backend: Backend,
                       val context: Context,
                       val accountManager: AccountManager,
                       val requestQueue: RequestQueue,
                       val downloadedContentDao: DownloadedContentDao) {

    class CancelledException : Exception("The download was cancelled")

    // Volatile because cancel runs on a different thread from the download.
    @Volatile private var cancelled = false
    // The future the download thread is blocked on, kept so that cancel can fail it.
    @Volatile private var current: RequestFuture<*>? = null

    /**
     * Downloads [eGuideSlug], reporting (done, total, item) after each step, and returns it.
     * With [skipExistingImages] an image recorded as downloaded and still on disk is kept.
     */
    fun downloadEGuide(eGuideSlug: String, skipExistingImages: Boolean,
                       progress: (Int, Int, String) -> Unit): EGuideContent {
        // The future is both listener and error listener, so fetch returns the parsed value or
        // throws. The content request waits on the meta, because meta.url is its address.
        val meta = fetch<EGuideMeta> { EGuideCurrentVersionRequest(backend, eGuideSlug, it, it::onResponse, accountManager) }
        val content = fetch<EGuideContent> { EGuideContentRequest(meta.url, it, it::onResponse, accountManager) }
        // Banner, logo and section icons, made absolute and deduplicated. A logo plus three
        // sections sharing one icon, for example, gives two URLs.
        val images = (listOfNotNull(content.homeBannerImage, content.logo) + content.sections.mapNotNull { it.icon })
                .map { backend.prependBaseUrl(it) }.distinct()
        // The two extra steps are meta and content, so progress starts at 2. With 3 images the
        // reports go 2/5, 3/5, 4/5 and 5/5.
        val total = images.size + 2
        progress(2, total, content.name)

        val dir = getEGuideDir(context, eGuideSlug).apply { mkdirs() }
        images.forEachIndexed { i, url ->
            val existing = downloadedContentDao.getFile(eGuideSlug, url)?.let { File(it) }
            // Downloads unless skipping is on and the recorded file still exists; a row whose file
            // is gone is fetched again.
            if (!skipExistingImages || existing?.exists() != true) {
                // The name comes from the URL's hash code, so the same URL maps to the same file
                // name on a later download.
                val file = File(dir, "image-${url.hashCode()}")
                file.writeBytes(fetch { GsonRequest(Request.Method.GET, url, ByteArray::class.java, null, it::onResponse, it) })
                // Recorded only after the bytes are written, so a failed write leaves no row
                // pointing at it.
                downloadedContentDao.insert(eGuideSlug, url, file.path)
            }
            progress(i + 3, total, url)
        }

        // A last check before writing, so meta and content are written only for a download that
        // ran to its end.
        checkCancelled()
        writeObject(getEGuideMetaFile(context, eGuideSlug), meta)
        writeObject(getEGuideContentFile(context, eGuideSlug), content)
        return content
    }

    // Blocks with no timeout until the request answers or cancel fails the future. Volley errors
    // come out of get wrapped in an ExecutionException.
    private fun <T> fetch(createRequest: (RequestFuture<T>) -> Request<*>): T {
        checkCancelled()
        val future = RequestFuture.newFuture<T>()
        current = future
        // Tagged with this downloader, so cancel's cancelAll reaches it.
        requestQueue.add(createRequest(future).setTag(this))
        return future.get()
    }

    private fun checkCancelled() {
        if (cancelled) throw CancelledException()
    }

    /** The running download throws [CancelledException] at its next step. */
    fun cancel() {
        cancelled = true
        requestQueue.cancelAll(this)
        // A cancelled Volley request delivers nothing, so this error is what wakes a thread
        // waiting in get.
        current?.onErrorResponse(VolleyError(CancelledException()))
    }

    // Runs synchronously on the calling thread; onDeleted runs after the files and the rows are
    // gone.
    fun deleteEGuideContent(eGuideSlug: String, onDeleted: (() -> Unit)?) {
        getEGuideDir(context, eGuideSlug).deleteRecursively()
        downloadedContentDao.delete(eGuideSlug)
        onDeleted?.invoke()
    }
}
