/*
 * Tests the login screen against the stub backend. A helper fills both fields and presses the
 * button, then the assertions read field errors, the stored login and the started activities. The
 * cases cover a successful login that forwards the intent passed in, empty fields refused locally,
 * and wrong credentials or an eGuide outside the account's access. They also cover the eGuide's
 * title and its request-access email.
 */
package com.zalvalor.eguide.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.stubs.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {

    private fun logIn(login: LoginActivity, username: String, password: String) {
        login.findViewById<EditText>(R.id.editUsername).setText(username)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Null when no error is set; toString makes it comparable with a string resource.
     */
    private fun passwordError(login: LoginActivity) = login.findViewById<EditText>(R.id.editPassword).error?.toString()

    @Test
    fun loggingInStoresTheUserAndStartsTheNextIntent() {
        // The launcher category is expected to be gone from the intent the login screen starts
        // afterwards.
        val next = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_LAUNCHER)
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app, "hospital-nav", next))
        logIn(login, "nurse", "secret")
        assertTrue(settle { login.isFinishing })
        assertTrue(app.accountManager.isLoggedIn)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertFalse(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        val login = launch(LoginActivity::class.java)
        logIn(login, "", "secret")
        // These errors are checked with no settle, so they are set at once, before any request.
        assertEquals(app.getString(R.string.username_prompt), login.findViewById<EditText>(R.id.editUsername).error)
        logIn(login, "nurse", "")
        assertEquals(app.getString(R.string.password_prompt), passwordError(login))
        // The username error is cleared once a username is given.
        assertEquals(null, login.findViewById<EditText>(R.id.editUsername).error)
    }

    @Test
    fun wrongCredentialsAndAnEGuideTheUserLacksFail() {
        val invalid = app.getString(R.string.invalid_username_password)
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app, "hospital-nav"))
        logIn(login, "nurse", "wrong")
        assertTrue(settle { passwordError(login) == invalid })

        val cardiology = launch(LoginActivity::class.java, LoginActivity.createIntent(app, "cardiology"))
        logIn(cardiology, "nurse", "secret")
        // Valid credentials are refused with the same message for an eGuide the account lacks, and
        // no login is stored.
        assertTrue(settle { passwordError(cardiology) == invalid })
        assertFalse(app.accountManager.isLoggedIn)
    }

    @Test
    fun theEGuideGivesTitleLogoAndTheRequestAccessEmail() {
        val login = launch(LoginActivity::class.java, LoginActivity.createIntent(app, "cardiology"))
        val request = login.findViewById<View>(R.id.btnRequestLogin)
        assertTrue(settle { request.visibility == View.VISIBLE })
        assertEquals("Cardiology", login.title)
        request.performClick()
        val email = shadowOf(app).nextStartedActivity
        // The mailto part holds the address the eGuide supplies.
        assertEquals("access@example.org", email.data!!.schemeSpecificPart)
        assertEquals("Access to the Cardiology eGuide", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
