/*
 * Volley requests that send and parse JSON with Gson. GsonRequest does the shared work: it builds
 * headers with the user agent and optional token, serialises the body, parses the response bytes
 * into the target type on Volley's worker thread, and hands the result to the listener. Each
 * subclass fixes the method, URL and type for one endpoint.
 */
package com.zalvalor.eguide.api.requests

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.ListResponse
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.login.AccountManager
import java.lang.reflect.Type

/**
 * A request whose answer is JSON parsed into [type] (or the raw bytes for ByteArray); [body] is
 * sent as JSON. The account manager, when given, adds the user's token.
 */
open class GsonRequest<T>(method: Int, url: String, private val type: Type,
                          private val accountManager: AccountManager?,
                          private val listener: (T) -> Unit,
                          errorListener: Response.ErrorListener?,
                          private val body: Any? = null) : Request<T>(method, url, errorListener) {

    /**
     * A new map on every call. Without an account manager, or without a stored token, only
     * User-Agent is sent.
     */
    override fun getHeaders(): MutableMap<String, String> = mutableMapOf("User-Agent" to VolleySingleton.USER_AGENT_STRING).apply {
        accountManager?.token?.let { put("Authorization", "Token $it") }
    }

    /**
     * Volley sends this as the Content-Type of the body.
     */
    override fun getBodyContentType() = "application/json; charset=utf-8"

    /**
     * A null body sends nothing. Otherwise the object is serialised by Gson; mapOf("username" to
     * u, "password" to p), for example, becomes {"username":u,"password":p}, encoded as UTF-8 to
     * match the content type.
     */
    override fun getBody(): ByteArray? = body?.let { gson.toJson(it).toByteArray() }

    /**
     * Any exception while parsing becomes a ParseError for the error listener. A ByteArray type
     * skips Gson and returns the raw body, which is how EGuideDownloader fetches images.
     */
    @Suppress("UNCHECKED_CAST")
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        val result = if (type == ByteArray::class.java) response.data as T
                     else gson.fromJson<T>(String(response.data, Charsets.UTF_8), type)
        // Cache headers from the response decide how long Volley may reuse it.
        Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: Exception) {
        Response.error(ParseError(e))
    }

    /**
     * Volley calls this on the main thread with the parsed result.
     */
    override fun deliverResponse(response: T) = listener(response)

    companion object {
        // One Gson instance shared by all requests.
        val gson = Gson()
    }
}

/**
 * Takes the full URL, such as EGuideMeta.url, rather than building it from a slug.
 */
class EGuideContentRequest(url: String, errorListener: Response.ErrorListener?,
                           listener: (EGuideContent) -> Unit, accountManager: AccountManager?) :
        GsonRequest<EGuideContent>(Method.GET, url, EGuideContent::class.java, accountManager, listener, errorListener)

class EGuideCurrentVersionRequest(backend: Backend, eGuideSlug: String, errorListener: Response.ErrorListener?,
                                  listener: (EGuideMeta) -> Unit, accountManager: AccountManager?) :
        GsonRequest<EGuideMeta>(Method.GET, backend.getEguideCurrentVersion(eGuideSlug), EGuideMeta::class.java,
                accountManager, listener, errorListener)

/** The eGuides whose fields equal the [filters]; [tag] marks the request for cancelling. */
class EGuideListRequest(backend: Backend, tag: Any, errorListener: Response.ErrorListener?,
                        accountManager: AccountManager?, filters: Map<String, String>,
                        listener: (ListResponse<EGuide>) -> Unit) :
        GsonRequest<ListResponse<EGuide>>(Method.GET,
                Uri.parse(backend.eGuideListUrl).buildUpon().apply {
                    /**
                     * Each filter becomes an encoded query parameter, so {"a" to "b"} turns
                     * …/api/eguides/ into …/api/eguides/?a=b. An empty map leaves the URL
                     * unchanged.
                     */
                    filters.forEach { (key, value) -> appendQueryParameter(key, value) }
                }.build().toString(),
                object : TypeToken<ListResponse<EGuide>>() {}.type, accountManager, listener, errorListener) {
    init {
        // Lets requestQueue.cancelAll(tag) drop this request.
        setTag(tag)
    }
}

/**
 * Sent without a token; the credentials travel as a JSON body.
 */
class LoginRequest(backend: Backend, username: String, password: String,
                   listener: (LoginResponse) -> Unit, errorListener: Response.ErrorListener?) :
        GsonRequest<LoginResponse>(Method.POST, backend.loginUrl, LoginResponse::class.java, null,
                listener, errorListener, mapOf("username" to username, "password" to password))
