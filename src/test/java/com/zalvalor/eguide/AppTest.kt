/*
 * Base for Robolectric tests of the app. Before each test it points the API settings at one stub
 * backend, shared by every test in the JVM through a lazy companion. Its helpers read fixture
 * content from that backend, pre-agree the terms and the intro, log in, launch activities and
 * check which texts the screen shows.
 */
package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.stubs.StubBackend
import com.zalvalor.eguide.stubs.resumedActivity
import com.zalvalor.eguide.stubs.settle
import com.zalvalor.eguide.stubs.useBackend
import com.zalvalor.eguide.stubs.visibleTexts
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app in Robolectric, pointed at the stub backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as MegApplication

    @Before
    fun pointAtStubBackend() {
        useBackend(backend)
    }

    fun content(slug: String = "hospital-nav", key: String = "content"): EGuideContent =
            Gson().fromJson(backend.eGuide(slug)!![key], EGuideContent::class.java)

    fun agreeTermsAndIntro() {
        app.eGuideManager.setDisclaimerAgreed(content().termsAndConditions!!)
        app.eGuideManager.setEGuideConfigured("hospital-nav")
    }

    fun logIn() = app.accountManager.setUserLoggedIn(LoginResponse("nurse-token", listOf("hospital-nav")))

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
            Robolectric.buildActivity(type, intent).setup().get()

    fun nextStartedActivity(): Intent {
        var next: Intent? = null
        // settle runs the main looper until an activity start is recorded. The !! below fails only
        // when none arrived within settle's default timeout.
        settle { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    fun shows(text: String, activity: Activity? = resumedActivity()) =
            activity?.window?.decorView?.let { visibleTexts(it) }?.contains(text) == true

    companion object {
        val backend by lazy { StubBackend() }
    }
}
