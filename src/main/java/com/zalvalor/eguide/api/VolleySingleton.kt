/*
 * Gives every caller the same Volley request queue and image loader, kept in the companion object.
 * Construction compares the context's application context with the stored one while holding a lock
 * on the companion. Only when the context differs is the old queue stopped and a fresh queue and
 * image loader built. setNetworkImage loads a bitmap through such a loader into an ImageView.
 */
package com.zalvalor.eguide.api

import android.content.Context
import android.widget.ImageView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.zalvalor.eguide.utils.LruImageCache

/** Every instance shares the one request queue and image loader of the application. */
class VolleySingleton(context: Context) {
    val requestQueue: RequestQueue
    val imageLoader: ImageLoader

    init {
        synchronized(VolleySingleton) {
            val app = context.applicationContext
            // An identity check: the same application context reuses the stored queue. A different
            // one stops the old queue's threads before replacing it.
            if (app !== application) {
                queue?.stop()
                application = app
                queue = Volley.newRequestQueue(app)
                loader = ImageLoader(queue, LruImageCache())
            }
            // Never null here, since the branch above fills queue and loader on the first
            // construction.
            requestQueue = queue!!
            imageLoader = loader!!
        }
    }

    companion object {
        /**
         * Sent as the User-Agent header by GsonRequest.
         */
        const val USER_AGENT_STRING = "eGuide Android"
        private var application: Context? = null
        private var queue: RequestQueue? = null
        private var loader: ImageLoader? = null
    }
}

/**
 * Shows the image at [url] once the image loader has it; [onLoaded] runs when it is set.
 */
fun ImageView.setNetworkImage(imageLoader: ImageLoader, url: String,
                              errorListener: Response.ErrorListener? = null, maxWidth: Int = 0,
                              onLoaded: (() -> Unit)? = null) {
    // The first onResponse comes at once with a null bitmap while a fetch runs, so the view keeps
    // its old image until a later call brings the bitmap. maxWidth 0 and height 0 mean no scaling
    // limit.
    imageLoader.get(url, object : ImageLoader.ImageListener {
        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            response.bitmap?.let {
                setImageBitmap(it)
                onLoaded?.invoke()
            }
        }

        override fun onErrorResponse(error: VolleyError) {
            errorListener?.onErrorResponse(error)
        }
    }, maxWidth, 0)
}
