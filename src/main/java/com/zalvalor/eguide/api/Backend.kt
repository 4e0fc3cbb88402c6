package com.zalvalor.eguide.api

import android.content.Context
import com.zalvalor.eguide.R

/** The eGuide REST backend at [baseUrl] (ending in a slash) and its endpoint URLs. */
class Backend(val baseUrl: String) {
    val eGuideListUrl get() = "${baseUrl}api/eguides/"
    val loginUrl get() = "${baseUrl}api/login/"
    val analyticsUrl get() = "${baseUrl}api/analytics/"

    /**
     * A path starting with "http" (which includes "https") is kept as it is. Otherwise a leading
     * slash is dropped: "/media/a.png" becomes baseUrl + "media/a.png".
     */
    fun prependBaseUrl(path: String) = if (path.startsWith("http")) path else baseUrl + path.removePrefix("/")

    /**
     * For example, the slug "abc" gives "<baseUrl>api/eguides/abc/".
     */
    fun getEguideUrl(eGuideSlug: String) = "$eGuideListUrl$eGuideSlug/"

    fun getEguideCurrentVersion(eGuideSlug: String) = getEguideUrl(eGuideSlug) + "current-version/"

    fun getEguideDraftVersion(eGuideSlug: String) = getEguideUrl(eGuideSlug) + "draft/"

    fun getPushMessages(eGuideSlug: String) = getEguideUrl(eGuideSlug) + "messages/"
}

/** Gives the backend whose base URL is the "backend-url" setting, by default the one in resources. */
class ApiManager(val context: Context) {
    val currentBackend: Backend
        get() = Backend(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_BACKEND_URL, null) ?: context.getString(R.string.backend_url))

    companion object {
        const val PREFS = "api"
        const val PREF_BACKEND_URL = "backend-url"
    }
}
