/*
 * Stores the login token in the private "account" preferences; the user counts as logged in
 * exactly when a token is stored.
 */
package com.zalvalor.eguide.login

import android.content.Context
import com.zalvalor.eguide.api.models.LoginResponse

/** Keeps the logged-in user's token in SharedPreferences. */
class AccountManager(context: Context) {
    private val sharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Read from preferences on each access, so GsonRequest headers see a login or logout at once.
     */
    val token: String?
        get() = sharedPreferences.getString(PREF_TOKEN, null)

    val isLoggedIn: Boolean
        get() = token != null

    /**
     * apply writes to disk asynchronously but updates the in-memory value at once, so token sees
     * the change straight away.
     */
    fun setUserLoggedIn(loginResponse: LoginResponse) =
            sharedPreferences.edit().putString(PREF_TOKEN, loginResponse.token).apply()

    /**
     * After this, isLoggedIn is false and requests send no Authorization header.
     */
    fun logOut() = sharedPreferences.edit().remove(PREF_TOKEN).apply()

    companion object {
        const val PREF_TOKEN = "token"
    }
}
