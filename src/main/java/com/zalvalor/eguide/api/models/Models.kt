/*
 * Classes that Gson fills from the backend's JSON, all Serializable through BaseModel. EGuide is a
 * list entry with its institution and access-request mail fields. EGuideContent is one version's
 * full content, with its sections and styling, and EGuideMeta gives the URL of that content.
 * ListResponse wraps the list endpoints' objects.
 */
package com.zalvalor.eguide.api.models

import java.io.Serializable

/** Anything the backend serves; kept as Serializable so a download can be saved with writeObject. */
interface BaseModel : Serializable

/**
 * The base of both eGuide forms, so either can be shown by name directly in an ArrayAdapter.
 */
abstract class BaseEGuide : BaseModel {
    abstract val slug: String
    abstract val name: String

    final override fun toString() = name
}

class Institution(val name: String, val logo: String?) : BaseModel

class EGuide(
        override val slug: String,
        override val name: String,
        val institution: Institution,
        val accessRequestEmailAddress: String?,
        val accessRequestEmailSubject: String?,
        val accessRequestEmailBody: String?
) : BaseEGuide()

class EGuideContent(
        override val slug: String,
        override val name: String,
        val trackingId: String?,
        val termsAndConditions: Disclaimer?,
        val columnCount: Int?,
        val sections: List<Section>,
        val iconShape: String?,
        val homeBannerImage: String?,
        val logo: String?,
        val color: String?
) : BaseEGuide()

/** The version of an eGuide's content that [url] serves, and the user's level in it. */
class EGuideMeta(val url: String, val versionNumber: Int, val userLevel: Int, val changelog: String) : BaseModel

class Disclaimer(val id: Int, val text: String) : BaseModel

/**
 * requiredLevel is compared with EGuideMeta.userLevel; a user sees a section when their level is
 * at least requiredLevel.
 */
class Section(val slug: String, val name: String, val requiredLevel: Int, val icon: String?, val content: String) : BaseModel

class LoginResponse(val token: String, val eguideSlugs: List<String>) : BaseModel

class PushMessage(val title: String, val message: String, val created: String) : BaseModel

/**
 * T is erased at runtime, so requests parse this through a TypeToken of the full type.
 */
class ListResponse<T>(val objects: List<T>) : BaseModel
