package com.zalvalor.eguide.analytics

import android.content.Context
import android.os.Bundle
import com.android.volley.RequestQueue
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseModel
import timber.log.Timber

/**
 * Wraps Firebase Analytics for events and screen views, and sends model view actions to the
 * backend through the given Volley queue.
 */
class AnalyticsTracker(context: Context, val api: ApiManager, val queue: RequestQueue) {
    val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private val eGuideTrackingIds = mutableMapOf<String, String>()

    init {
        // Set default user properties which will be attached to all events.
        tracker.setUserProperty(TRACKER_BRANCH_NAME, "6.1.1")
        tracker.setUserProperty(TRACKER_FLAVOR, "productionStJames")
        tracker.setUserProperty(TRACKER_BUILD_TYPE, "release")
    }

    /**
     * Log an event to Firebase Analytics.
     * @param screenName actively viewing page, e.g., "SlideView".
     * @param category broad clustering category, e.g., "ui_action".
     * @param action actual triggering action, e.g., "button_click".
     * @param label label describing the action, e.g. "share button".
     */
    fun trackEvent(screenName: String,
                   category: String,
                   action: String,
                   label: String,
                   extras: Map<String, String> = emptyMap()) {
        Timber.d("Tracker Event $action ($label) in $screenName")
        val bundle = Bundle().apply {
            putString(TRACKER_SCREEN_NAME, screenName)
            putString("category", category)
            putString("label", label)
            // Extras are put after the standard keys, so an extra named "screen_name", "category"
            // or "label" overwrites the standard value.
            extras.forEach { (key, value) ->
                putString(key, value)
            }
        }
        // The action becomes the Firebase event name; the category and label travel only as bundle
        // parameters.
        tracker.logEvent(action, bundle)
    }

    /**
     * Save user properties.
     * @param properties map of propertyName to propertyValue
     */
    fun updateUserProperties(properties: Map<String, String?>) {
        // A null value is passed through as is, which Firebase treats as clearing that user
        // property.
        properties.forEach { (key, value) ->
            tracker.setUserProperty(key, value)
        }
    }

    /**
     * Log a screen view to Firebase Analytics.
     * @param screenName the name of the Activity.
     * @param extras any additional properties to send with this screen view
     */
    fun trackScreen(screenName: String, extras: Map<String, String> = emptyMap()) {
        Timber.d("Tracker Screen view: $screenName")
        val bundle = Bundle().apply {
            putString(TRACKER_SCREEN_NAME, screenName)
            extras.forEach { (key, value) ->
                putString(key, value)
            }
        }
        // Screen views are logged as the custom "eguide_screen_view" event, not as a Firebase
        // built-in event.
        tracker.logEvent(ACTION_SCREEN_VIEW, bundle)
    }

    fun addEGuideTrackingId(eGuideSlug: String, trackingId: String) {
        eGuideTrackingIds[eGuideSlug] = trackingId
    }

    /** The extras that mark an event as the eGuide's: its slug and tracking id, where known. */
    fun getEGuideExtras(eGuideSlug: String?): Map<String, String> = listOfNotNull(
            eGuideSlug?.let { TRACKER_EGUIDE_SLUG to it },
            eGuideSlug?.let { eGuideTrackingIds[it] }?.let { TRACKER_TRACKING_ID to it }).toMap()

    fun trackView(obj: BaseModel) {
        val action = AnalyticsEvent.createAction(obj, "view")
        // An empty model name means the object maps to no trackable model, so no request is
        // queued.
        if (action.modelName.isNotEmpty()) {
            val request = AnalyticsRequest(api.currentBackend, action)
            Timber.d("Logging event $action @ ${VolleySingleton.USER_AGENT_STRING}")
            queue.add(request)
        }
    }

    companion object {
        const val TRACKER_SCREEN_NAME = "screen_name"
        const val TRACKER_BRANCH_NAME = "branch_name"
        const val TRACKER_FLAVOR = "flavor"
        const val TRACKER_BUILD_TYPE = "build_type"
        const val TRACKER_EGUIDE_SLUG = "eguide_slug"
        const val TRACKER_SECTION_SLUG = "section_slug"
        const val TRACKER_TRACKING_ID = "tracking_id"

        // Standard Category names
        const val CATEGORY_UI_ACTION = "ui_action"
        const val CATEGORY_UI_INPUT = "ui_input"

        // Standard Action names
        const val ACTION_SCREEN_VIEW = "eguide_screen_view"
        const val ACTION_BUTTON_CLICK = "button_click"
        const val ACTION_MENUITEM_CLICK = "menuitem_click"
        const val ACTION_SEARCH = "search"
    }
}
