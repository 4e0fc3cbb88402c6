/*
 * Shows the selected eGuide's sections as a clickable grid, keeping only sections whose required
 * level the user's level meets. onCreate selects the eGuide for the slug, records its draft flag
 * and starts an async load; onEGuideLoaded then builds the grid, padding, draft indicator and
 * banner. After that it runs a chain of next screens: disclaimer, then intro dialog, then deep
 * link. Closing the intro dialog or accepting the disclaimer restarts the chain. The draft
 * property is the shared state: after its first known value, a change reloads content and rebuilds
 * the options menu. Refusing the disclaimer clears the selection and returns to the eGuide list.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker.Companion.ACTION_MENUITEM_CLICK
import com.zalvalor.eguide.analytics.AnalyticsTracker.Companion.ACTION_SEARCH
import com.zalvalor.eguide.analytics.AnalyticsTracker.Companion.CATEGORY_UI_ACTION
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.playAnimation
import timber.log.Timber

/**
 * The main activity of the eGuide.
 *
 * To create this activity, use [createIntent].
 */
class HomeActivity : BaseActivity(), AdapterView.OnItemClickListener,
        IntroDialogFragment.IntroDialogListener {

    /**
     * Bundle key that keeps introShown across recreation, so the intro dialog is not shown a
     * second time after a rotation.
     */
    val STATE_INTRO_SHOWN = "intro-shown"
    /**
     * Bundle key that is written only when draft is known, so a restore without it leaves draft
     * null.
     */
    val STATE_DRAFT = "draft-mode"

    /**
     * Set to true once showIntroDialog has shown a dialog; after that, the chain skips straight to
     * the deep link step.
     */
    var introShown = false
    /**
     * Changes after the first known value trigger [onDraftStateChange].
     */
    var draft: Boolean? = null
        set(value) {
            // Only non-null values may be assigned; a null throws at the !! before anything is
            // compared.
            if (field != value!!) {
                val old = field
                field = value
                // The first known value is only recorded, so null to true does nothing more, while
                // true to false calls onDraftStateChange(false).
                if (old != null) onDraftStateChange(value)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (savedInstanceState != null) {
            introShown = savedInstanceState.getBoolean(STATE_INTRO_SHOWN, false)
            // Restoring before the lookup in the try block means that lookup counts as a change,
            // and reloads, when the stored flag differs.
            if(savedInstanceState.containsKey(STATE_DRAFT)) draft = savedInstanceState.getBoolean(STATE_DRAFT, false)
        }

        val gridView = findViewById<GridView>(R.id.grid)
        gridView.onItemClickListener = this

        //show the back button unless this is the hospital-nav eGuide
        if("hospital-nav" != eGuideSlug) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // If no eGuide can be selected for the slug, the catch sends the user to the eGuide list
        // and this activity finishes.
        try {
            megApplication.eGuideManager.setSelectedEguide(eGuideSlug)
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            loadEGuide()
        } catch (e: EGuideManager.NoSelectedEGuide) {
            switchEguide()
        }
    }

    private fun showDisclaimer(activity: HomeActivity, eGuideContent: EGuideContent): Boolean {
        // The disclaimer is required only when the terms are not yet agreed and the activity is
        // still running.
        val require = !activity.megApplication.eGuideManager.isTermsAndConditionsAgreed(eGuideContent)
                && !activity.isFinishing //skip when the activity is already finishing
        if (require) {
            // The !! assumes content whose terms still need agreeing carries terms text. The
            // result comes back in onActivityResult under REQUEST_CODE_DISCLAIMER.
            activity.startActivityForResult(DisclaimerActivity.createIntent(activity, activity.eGuideSlug, eGuideContent.termsAndConditions!!), REQUEST_CODE_DISCLAIMER)
        }
        return require
    }

    private fun showIntroDialog(activity: HomeActivity): Boolean {
        if (!activity.introShown) {
            // A null dialog means this eGuide needs no intro, so introShown stays false and the
            // method returns false.
            val dialog = IntroDialogFragment.createIfNeededForEGuide(activity.eGuideSlug, activity.megApplication.eGuideManager)
            if (dialog != null) {
                dialog.show(activity.supportFragmentManager)
                activity.introShown = true
                return true
            }
        }
        return false
    }

    private fun openDeepLink(activity: HomeActivity): Boolean {
        // A deep link yields an intent only when isDeep is true; a shallow or absent link returns
        // false.
        val intent = activity.eGuideDeepLink?.takeIf { it.isDeep }?.createIntent(activity)
        if (intent != null) {
            activity.startActivity(intent)
            return true
        }
        return false
    }

    /**
     * Will proceed to the next screen: [DisclaimerActivity] if the terms need to be agreed,
     * otherwise the intro dialog, otherwise the target of a deep link.
     * Returns true if one of them was shown.
     */
    private fun proceedToNextScreen(eGuide: EGuideContent): Boolean {
        // Because || short-circuits, at most one screen opens per call, in the order disclaimer,
        // intro, deep link.
        return showDisclaimer(this, eGuide)
                || showIntroDialog(this)
                || openDeepLink(this)
    }

    /**
     * Will continue the flow that would normally occur after the eGuide is loaded
     */
    private fun proceedToNextScreen() {
        // This overload has no content at hand, so it reloads the eGuide without an error listener
        // and then runs the chain on the result.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, eGuideMeta ->
            proceedToNextScreen(eGuideContent)
        }
    }

    override fun onIntroDialogClosed() {
        proceedToNextScreen()
    }

    /**
     * Called only from the draft setter. It reloads so the grid and draft indicator match, and
     * invalidates the menu so the update item's visibility is recomputed.
     */
    fun onDraftStateChange(draft: Boolean) {
        Timber.d("Draft mode changed to $draft")
        loadEGuide()
        invalidateOptionsMenu()
    }
    override fun onResume() {
        super.onResume()
        try {
            // Picks up draft changes made while the activity was paused. If no eGuide is selected,
            // the exception is ignored and draft keeps its value.
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
        } catch (e: EGuideManager.NoSelectedEGuide) {

        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_INTRO_SHOWN, introShown)
        draft?.let { outState.putBoolean(STATE_DRAFT, it) }
    }

    /**
     * Load the current eGuide and show it
     */
    fun loadEGuide() {
        setProgressVisible(true)
        val errorView = findViewById<TextView>(R.id.tvError)
        // On failure the error text is shown first, then onErrorResponse hides the progress
        // indicator.
        val errorListener = Response.ErrorListener { error ->
            errorView.visibility = View.VISIBLE
            onErrorResponse(error)
        }
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, errorListener,
                { eGuideContent, eGuideMeta -> onEGuideLoaded(eGuideContent, eGuideMeta) })
    }

    /**
     * Launch [EGuideListActivity] to switch eGuides
     */
    fun switchEguide() {
        startActivity(EGuideListActivity.createIntent(this))
        // Finishing removes the home screen from the back stack, so back from the list does not
        // return here.
        finish()
    }

    fun onEGuideLoaded(eGuide: EGuideContent, eGuideMeta: EGuideMeta) {
        megApplication.analytics.trackView(eGuide)
        val gridView = findViewById<GridView>(R.id.grid)
        eGuide.columnCount?.let { gridView.numColumns = it }

        // Sections with requiredLevel above the user's level are hidden; for example, a user at
        // level 1 does not see a section that requires level 2.
        gridView.adapter = SectionGridAdapter(this, eGuide.sections.filter { eGuideMeta.userLevel >= it.requiredLevel }.toTypedArray(),
                megApplication.volley.imageLoader, eGuide.iconShape)

        //tiles get no padding around the grid
        if (eGuide.iconShape == "Tile") gridView.setPadding(0, 0, 0, 0)
        else {
            val p = resources.getDimensionPixelSize(R.dimen.padding)
            gridView.setPadding(p, p, p, p)
        }

        // A null draft is treated as false and hides the indicator.
        findViewById<View>(R.id.draftIndicator)?.run {
            if(draft==true) {
                visibility = View.VISIBLE
                playAnimation(R.anim.slide_in_left)
            }
            else visibility = View.GONE
        }

        // When applyActionbarStyle returns true, this method neither runs the next-screen chain
        // nor checks for updates.
        val hasProgress = applyActionbarStyle(eGuide, null)

        //if we have a banner image then show that
        if (eGuide.homeBannerImage != null && resources.getBoolean(R.bool.show_banner)) {
            val imgBanner = findViewById<ImageView>(R.id.imgBanner)
            imgBanner.setNetworkImage(megApplication.volley.imageLoader,
                    megApplication.eGuideManager.backend.prependBaseUrl(eGuide.homeBannerImage)) {
                imgBanner.visibility = View.VISIBLE
                setProgressVisible(false)
            }
        } else {
            setProgressVisible(false)
        }

        if (!hasProgress) {
            proceedToNextScreen(eGuide)
            checkUpdate()
        }
    }

    fun checkUpdate() {
        // When the callback fires, an indefinite snackbar offers the update. Its action shows the
        // changelog, and confirming starts the downloader service for this slug with the flag
        // true.
        megApplication.eGuideLoader.checkContentUpdate(eGuideSlug) { meta ->
            Snackbar.make(findViewById(R.id.grid), R.string.eguide_update_prompt, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.update) {
                        AlertDialog.Builder(this)
                                .setTitle(R.string.changelog)
                                .setMessage(meta.changelog)
                                .setPositiveButton(R.string.update) { _, _ ->
                                    startService(EGuideDownloaderService.createIntent(this, eGuideSlug, true))
                                }
                                .show()
                    }
                    .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.home, menu)
        // The cast assumes the search item's action view is a SearchView.
        val searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search_eguide)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                trackEvent(this@HomeActivity, CATEGORY_UI_ACTION, ACTION_SEARCH, query)
                startActivity(SearchActivity.createIntent(this@HomeActivity, eGuideSlug, query))
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning false leaves typing to the SearchView's default handling; only a
                // submitted query opens SearchActivity.
                return false
            }
        })
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        try {
            // The switch item is always hidden here; the up button provides a way out instead.
            menu.findItem(R.id.menu_switch_eguide)?.isVisible = false
            menu.findItem(R.id.menu_update_content)?.isVisible = draft==true
            // Search visibility is set later, when the content arrives, and stays hidden when the
            // eGuide has no sections.
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, eGuideMeta ->
                menu.findItem(R.id.menu_search)?.isVisible = eGuideContent.sections.isNotEmpty()
            }
            // Any NoSelectedEGuide thrown in this block is ignored, so the menu still goes through
            // the super call.
            menu.findItem(R.id.menu_login).isVisible = !megApplication.accountManager.isLoggedIn
        } catch (e: EGuideManager.NoSelectedEGuide) {
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.title?.let { trackEvent(this, CATEGORY_UI_ACTION, ACTION_MENUITEM_CLICK, it) }

        when (item.itemId) {
            R.id.menu_settings -> {
                startActivity(SettingsActivity.createIntent(this, eGuideSlug),
                        (findViewById<View>(android.R.id.content)?.let {
                            // The reveal grows from the top centre of the content view. If there
                            // is no content view, the options bundle is null and the activity
                            // starts without the animation.
                            ActivityOptionsCompat.makeClipRevealAnimation(it, it.width / 2, 0, 0, 0)
                        })?.toBundle())
                return true
            }
            android.R.id.home -> {
                // Clears the selection and opens a new home screen for the hospital-nav slug. This
                // activity is not finished.
                megApplication.eGuideManager.clearSelectedEGuide()
                startActivity(createIntent(this, "hospital-nav"))
                return true
            }
            R.id.menu_login -> {
                // The current intent is handed to the login screen, and this activity finishes.
                startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                finish()
                return true
            }
            R.id.menu_messages -> {
                startActivity(PushMessageListActivity.createIntent(this, eGuideSlug))
                return true
            }
            R.id.menu_switch_eguide -> {
                megApplication.eGuideManager.clearSelectedEGuide()
                switchEguide()
                return true
            }
            R.id.menu_update_content -> {
                // Drops the cached copy of the eGuide, so loadEGuide fetches the content again.
                // The item is visible only in draft mode.
                megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                loadEGuide()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onErrorResponse(volleyError: VolleyError) {
        super.onErrorResponse(volleyError)
        setProgressVisible(false)
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // The adapter set in onEGuideLoaded holds Section items, so the cast holds for grid
        // clicks.
        val section = adapterView.getItemAtPosition(position) as Section
        val intent = SectionActivity.createIntent(this, eGuideSlug, section.slug)
        // The reveal grows from the tapped tile's bounds.
        val options = ActivityOptionsCompat.makeClipRevealAnimation(view, 0, 0, view.width, view.height)
        startActivity(intent, options.toBundle())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_DISCLAIMER -> {
                if (resultCode == RESULT_OK) {
                    proceedToNextScreen()
                } else {
                    //they don't accept the disclaimer go back to the eguide list
                    megApplication.eGuideManager.clearSelectedEGuide()
                    startActivity(EGuideListActivity.createIntent(this))
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loader when the activity is destroyed; its callbacks in this class reference
        // this activity's views.
        megApplication.eGuideLoader.cancel()
    }

    /**
     * Request code that onActivityResult matches against for disclaimer results.
     */
    val REQUEST_CODE_DISCLAIMER = 1

    companion object {

        /**
         * Create an [Intent] to navigate to this activity

         * @param context The Context
         * @param eGuideSlug The (optional) eGuide to show
         * @return The created intent
         */
        fun createIntent(context: Context, eGuideSlug: String? = null): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            // A null slug leaves the extra absent.
            eGuideSlug?.let { intent.putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug) }
            return intent
        }

        /**
         * @see createIntent
         */
        fun createIntent(context: Context, eGuide: BaseEGuide? = null) =
                createIntent(context, eGuide?.slug)
    }
}
