/*
 * Builds analytics events for the backend and provides helpers that report events from an
 * activity. createAction maps an eGuide or section to a model name and slug, stamped with the
 * current time. AnalyticsRequest posts an event as JSON to the analytics URL and ignores the
 * answer. The trackEvent functions pass the activity's class name as the screen, with extras for
 * its eGuide when one can be resolved.
 */
package com.zalvalor.eguide.analytics

import com.android.volley.Request
import com.google.gson.JsonObject
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.eguide.EGuideManager

/** An action on a model for the backend's analytics; [modelName] is "" for a model that isn't tracked. */
class AnalyticsEvent(val modelName: String, val objectSlug: String, val action: String, val timestamp: Long) {
    override fun toString() = "$action $modelName $objectSlug"

    companion object {
        fun createAction(obj: BaseModel, action: String): AnalyticsEvent {
            // Any other model gives an empty name and slug; an Institution, for example, yields
            // ("", "").
            val (modelName, slug) = when (obj) {
                is EGuideContent -> "eguide" to obj.slug
                is Section -> "section" to obj.slug
                else -> "" to ""
            }
            // The timestamp is wall-clock milliseconds at creation, not at sending.
            return AnalyticsEvent(modelName, slug, action, System.currentTimeMillis())
        }
    }
}

/**
 * Sent without the account token and without an error listener; the reply is parsed as a
 * JsonObject and dropped.
 */
class AnalyticsRequest(backend: Backend, action: AnalyticsEvent) :
        GsonRequest<JsonObject>(Request.Method.POST, backend.analyticsUrl, JsonObject::class.java, null, {}, null, action)

/**
 * Turns the NoSelectedEGuide thrown by eGuideSlug, when no source names an eGuide, into null, so
 * tracking works on screens without an eGuide.
 */
fun BaseActivity.getEGuideSlugOrNull(): String? = try {
    eGuideSlug
} catch (e: EGuideManager.NoSelectedEGuide) {
    null
}

/**
 * The JvmName keeps this extension's JVM signature distinct from the top-level trackEvent, which
 * takes the same parameter types.
 */
@JvmName("trackActivityEvent")
fun BaseActivity.trackEvent(category: String, action: String, label: CharSequence) =
        trackEvent(this, category, action, label)

/** Tracks an event of the [activity]'s screen, with its eGuide's slug and tracking id. */
fun trackEvent(activity: BaseActivity, category: String, action: String, label: CharSequence) =
        activity.megApplication.analytics.let {
            // The label is sent as a plain String, so any styling in a CharSequence is lost.
            it.trackEvent(activity.javaClass.simpleName, category, action, label.toString(),
                    it.getEGuideExtras(activity.getEGuideSlugOrNull()))
        }
