/*
 * Keeps eGuide user state in one SharedPreferences file: the selected guide slug, the set of slugs
 * in draft mode, agreed disclaimers and per-guide configured flags. It also exposes ApiManager's
 * current backend to the loader. Every write uses apply(), so it persists in the background but is
 * seen by later reads through the same SharedPreferences.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class EGuideManager(
        val sharedPreferences: SharedPreferences,
        val api: ApiManager) {

    val PREF_EGUIDE_SLUG = "eguide-slug"
    val PREF_DRAFT_EGUIDES = "draft-eguides"

    /**
     * Uses the private "eGuides" preferences file.
     */
    constructor(context: Context) :
            this(context.getSharedPreferences("eGuides", Context.MODE_PRIVATE), ApiManager(context))

    val backend: Backend
        get() = api.currentBackend

    fun setSelectedEguide(eGuide: EGuide) {
        setSelectedEguide(eGuide.slug)
    }

    fun setSelectedEguide(slug: String) {
        addSimpleBreadcrumb("Selected eGuide", mapOf(
                "eGuideSlug" to slug))
        sharedPreferences
                .edit()
                .putString(PREF_EGUIDE_SLUG, slug)
                .apply()
    }

    fun clearSelectedEGuide() {
        sharedPreferences
                .edit()
                .remove(PREF_EGUIDE_SLUG)
                .apply()
    }

    @Throws(NoSelectedEGuide::class)
    fun getSelectedEGuideSlug(): String {
        // When no slug is stored, the default slug is returned. isEGuideSelected is what tells
        // whether one was actually stored.
        return sharedPreferences.getString(PREF_EGUIDE_SLUG,"hospital-nav") ?: throw NoSelectedEGuide()
    }

    fun isEGuideSelected() = sharedPreferences.contains(PREF_EGUIDE_SLUG)

    /**
     * The key is per disclaimer id and the value is the hash of its text. If the text changes, the
     * stored hash no longer matches and the disclaimer counts as not agreed.
     */
    private fun getDisclaimerKeyHashPair(disclaimer: Disclaimer) =
            "disclaimer:${disclaimer.id}" to disclaimer.text.hashCode()

    fun isTermsAndConditionsAgreed(eGuide: EGuideContent): Boolean {
        val termsAndConditions = eGuide.termsAndConditions
        return if (termsAndConditions == null)
            true
        else
            getDisclaimerKeyHashPair(termsAndConditions).let {
                // The contains check is needed because getInt falls back to 0, which would wrongly
                // match a text whose hashCode is 0.
                sharedPreferences.contains(it.first) && sharedPreferences.getInt(it.first, 0) == it.second
            }
    }

    fun setDisclaimerAgreed(disclaimer: Disclaimer) {
        getDisclaimerKeyHashPair(disclaimer).let {
            sharedPreferences
                    .edit()
                    .putInt(it.first, it.second)
                    .apply()
        }
    }

    /**
     * A missing or null set counts as not draft.
     */
    fun isDraftEGuide(slug: String) = sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, setOf())?.run {
        contains(slug)
    } ?: false

    /**
     * The stored set is copied into a new mutable set before editing, since the set returned by
     * getStringSet must not be modified in place.
     */
    fun setEGuideDraft(slug: String, draft: Boolean) {
        (sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, setOf()) ?: setOf())
                .toMutableSet().apply {
            if (draft) add(slug) else remove(slug)
        }.let {
            sharedPreferences.edit()
                    .putStringSet(PREF_DRAFT_EGUIDES, it)
                    .apply()
        }
    }

    /**
     * Removing the whole set puts every slug back in non-draft mode.
     */
    fun disableDraftMode() =
            sharedPreferences.edit().remove(PREF_DRAFT_EGUIDES).apply()

    class NoSelectedEGuide:
            Exception("No eGuide is selected")

    /**
     * The flag is stored per slug and reads false until setEGuideConfigured has run.
     */
    fun isEGuideConfigured(eGuideSlug: String) =
            sharedPreferences.getBoolean("is-configured:${eGuideSlug}", false)

    fun setEGuideConfigured(eGuideSlug: String) =
            sharedPreferences.edit().putBoolean("is-configured:${eGuideSlug}", true).apply()
}
