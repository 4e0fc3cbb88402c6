/*
 * Runs the login screen. onCreate makes the password field's Done key and the login button both
 * call onLoginClicked, and it requests the guide for eGuideSlug so the screen can show that
 * guide's name, logo and an access-request email button. onLoginClicked checks that both fields
 * are filled, then login sends a LoginRequest while progress covers loginForm. A successful
 * response for a guide the user cannot access is treated as a failure, as is a 401 error.
 * Otherwise the account is stored, the guide cache is emptied, and the activity opens the next
 * intent or the guide's home and finishes with RESULT_OK.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker.Companion.ACTION_BUTTON_CLICK
import com.zalvalor.eguide.analytics.AnalyticsTracker.Companion.CATEGORY_UI_ACTION
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.playAnimation
import io.sentry.Sentry

class LoginActivity : BaseActivity() {

    companion object {
        const val EXTRA_NEXT_INTENT = "next-intent"
        /**
         * Each extra is added only when it is non-null, so the screen can be opened with neither.
         * The next intent is carried as a Parcelable and started after a successful login.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null, next: Intent? = null): Intent {
            return Intent(context, LoginActivity::class.java).apply {
                if (eGuideSlug != null) {
                    putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                }
                if (next != null) {
                    putExtra(EXTRA_NEXT_INTENT, next)
                }
            }
        }

        /**
         * No next intent is passed, so after login the screen goes to this guide's home through
         * its slug.
         */
        fun createIntent(context: Context, eGuide: EGuide): Intent {
            return createIntent(context, eGuide.slug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Returning true consumes the Done action. Any other editor action returns false and gets
        // its default handling.
        findViewById<EditText>(R.id.editPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            } else false
        }

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The button's label is sent as the event label.
            trackEvent(CATEGORY_UI_ACTION, ACTION_BUTTON_CLICK, (it as TextView).text)
            onLoginClicked()
        }

        // If this block throws NoSelectedEGuide, the guide details are not loaded, but login still
        // works.
        try {
            // Only the first matching object is used. An empty result leaves the screen unchanged.
            val eGuideListRequest = EGuideListRequest(megApplication.eGuideManager.backend, this, this, null, mapOf("slug" to eGuideSlug)) { resp ->
                resp.objects.firstOrNull()?.let { onEGuideLoaded(it) }
            }
            sendRequest(eGuideListRequest)
        }
        catch (e: EGuideManager.NoSelectedEGuide) {
            // do nothing
        }
    }

    fun animateShake() {
        findViewById<View>(R.id.loginLayout).playAnimation(R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        title = eGuide.name
        // The logo path is relative, so the backend's base URL is prepended to it. Its width is
        // capped by logo_max_width.
        eGuide.institution.logo?.let {
            findViewById<ImageView>(R.id.imgLogo)
                    .setNetworkImage(megApplication.volley.imageLoader, megApplication.eGuideManager.backend.prependBaseUrl(it), this,
                            resources.getDimension(R.dimen.logo_max_width).toInt())
        }

        val requestLoginBtn = findViewById<View>(R.id.btnRequestLogin)
        // The button is shown only for a non-blank address. Otherwise it keeps its visibility from
        // the layout.
        if (!eGuide.accessRequestEmailAddress.isNullOrBlank()) {
            requestLoginBtn.visibility = View.VISIBLE
            requestLoginBtn.setOnClickListener {
                val intent = createEmailIntent(
                        eGuide.accessRequestEmailAddress,
                        eGuide.accessRequestEmailSubject,
                        eGuide.accessRequestEmailBody
                )
                // Starting the email intent can throw, for example when no app handles it. The
                // error is reported to Sentry and its message is shown instead of crashing.
                try {
                    startActivity(intent)
                }
                catch (e: Exception) {
                    Sentry.capture(e)
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun onLoginClicked() {
        val usernameText = findViewById<EditText>(R.id.editUsername)
        val passwordText = findViewById<EditText>(R.id.editPassword)

        // Clearing old errors first means only the current problem is flagged.
        usernameText.error = null
        passwordText.error = null

        // validate that the fields have values
        if (usernameText.text.isEmpty()) {
            usernameText.error = getString(R.string.username_prompt)
            usernameText.requestFocus()
            animateShake()
        }
        else if (passwordText.text.isEmpty()) {
            passwordText.error = getString(R.string.password_prompt)
            passwordText.requestFocus()
            animateShake()
        }
        else {
            // attempt to log in
            login(usernameText.text.toString(), passwordText.text.toString())
        }
    }

    fun login(username: String, password: String) {
        // The progress shown here is hidden by onLoginFail or onErrorResponse. On success the
        // activity finishes instead.
        setProgressVisible(true)
        sendRequest(LoginRequest(megApplication.eGuideManager.backend, username, password,
            {
                // Example: with slug "a" and eguideSlugs ["b"], the login fails. With no slug, any
                // successful response counts as success.
                val eguideSlug = getEGuideSlugOrNull()
                if (eguideSlug != null && !it.eguideSlugs.contains(eguideSlug)) {
                    // if we're trying to log into an eguide that the user doesn't have access to, then
                    // show a login fail
                    onLoginFail()
                }
                else {
                    onLoginSuccessful(it, eguideSlug)
                }
            }, this))
    }

    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        val passwordText = findViewById<TextView>(R.id.editPassword)
        passwordText.error = getText(R.string.invalid_username_password)
        passwordText.requestFocus()
    }

    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        megApplication.accountManager.setUserLoggedIn(loginResponse)
        // Guide data cached before login is evicted so it is not reused after the user logs in.
        megApplication.eGuideLoader.eGuideCache.evictAll()
        Toast.makeText(this, getString(R.string.logged_in_success), Toast.LENGTH_LONG).show()
        trackEvent(CATEGORY_UI_ACTION, "login", "Login")

        // A next intent takes priority over the slug. With neither, the activity just finishes and
        // returns RESULT_OK to its caller.
        if (intent.hasExtra(EXTRA_NEXT_INTENT)) {
            val next = intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT)
            next?.let {
                if (next.categories != null) {
                    // drop the LAUNCHER category before starting the next intent
                    next.categories.remove(Intent.CATEGORY_LAUNCHER)
                }
            }
            startActivity(next)
        }
        else if (eGuideSlug != null) {
            startActivity(HomeActivity.createIntent(this, eGuideSlug))
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A 401 means the credentials were rejected. All other errors go to the base class's handling.
     */
    override fun onErrorResponse(error: VolleyError) {
        setProgressVisible(false)
        when (error.networkResponse?.statusCode) {
            401 -> {
                onLoginFail()
            }
            else -> super.onErrorResponse(error)
        }
    }

    /**
     * Toggles progress through the base overload, scoped to the loginForm view.
     */
    fun setProgressVisible(progressVisible: Boolean) {
        setProgressVisible(progressVisible, R.id.loginForm)
    }
}
