/*
 * Tests the home screen of an eGuide against the stub backend. It covers the section grid, the
 * disclaimer and intro flow on first open, deep links and tiles that open sections, search, the
 * update prompt when the server has a newer version, and the up button. Tests call
 * agreeTermsAndIntro first when they need the grid without the disclaimer or intro in the way.
 * home() looks up the newest resumed HomeActivity, because results and relaunches can leave a
 * different instance on top.
 */
package com.zalvalor.eguide.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.getEGuideContentFile
import com.zalvalor.eguide.eguide.getEGuideMetaFile
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.stubs.resumedActivities
import com.zalvalor.eguide.stubs.settle
import com.zalvalor.eguide.stubs.visibleTexts
import com.zalvalor.eguide.utils.writeObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class HomeActivityTest : AppTest() {

    /**
     * last() throws when no HomeActivity is resumed.
     */
    private fun home() = resumedActivities().filterIsInstance<HomeActivity>().last()

    private fun launchHome(intent: Intent = Intent(app, HomeActivity::class.java)): HomeActivity {
        launch(HomeActivity::class.java, intent)
        // Waits until the grid adapter holds at least one item, that is, until the eGuide has
        // loaded.
        assertTrue(settle { (home().findViewById<GridView>(R.id.grid).adapter?.count ?: 0) > 0 })
        return home()
    }

    private fun sectionNames(activity: HomeActivity) = activity.findViewById<GridView>(R.id.grid).adapter.let { grid ->
        (0 until grid.count).map { (grid.getItem(it) as Section).name }
    }

    @Test
    fun homeShowsTheSectionsTheUserLevelAllowsAndTracksTheView() {
        val home = launchHome()
        // Staff Rota, which the loader returns along with these two, is left out of the grid.
        assertEquals(listOf("Maps", "Parking"), sectionNames(home))
        assertEquals(2, home.findViewById<GridView>(R.id.grid).numColumns)
        assertTrue(settle { home().findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE })
        assertEquals("Hospital Navigation", home().title)
        // The stub backend keeps every analytics post; this looks for a view of this eGuide with
        // modelName eguide.
        assertTrue(backend.analyticsPosts.any { it["modelName"].asString == "eguide" && it["objectSlug"].asString == "hospital-nav" })
    }

    @Test
    fun termsNotAgreedOpenTheDisclaimerWhoseAgreementLetsTheFlowGoOn() {
        launchHome()
        // With nothing agreed, opening home starts the disclaimer first.
        val disclaimerIntent = nextStartedActivity()
        assertEquals(DisclaimerActivity::class.java.name, disclaimerIntent.component!!.className)
        val disclaimer = launch(DisclaimerActivity::class.java, disclaimerIntent)
        disclaimer.findViewById<View>(R.id.btnAgree).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).resultCode)
        assertTrue(app.eGuideManager.isTermsAndConditionsAgreed(content()))

        // Robolectric does not pass results between activities it built, so the disclaimer's
        // result is handed to home by hand.
        shadowOf(home()).receiveResult(disclaimerIntent, Activity.RESULT_OK, null)
        // After the agreement, home goes on to the intro dialog tagged intro.
        assertTrue(settle { home().supportFragmentManager.findFragmentByTag("intro") != null })
    }

    @Test
    fun decliningTheTermsGoesToTheEGuideList() {
        launchHome()
        val disclaimerIntent = nextStartedActivity()
        val disclaimer = launch(DisclaimerActivity::class.java, disclaimerIntent)
        disclaimer.findViewById<View>(R.id.btnDecline).performClick()
        assertFalse(app.eGuideManager.isTermsAndConditionsAgreed(content()))
        val home = home()
        // Home receives whatever result code the disclaimer set on decline.
        shadowOf(home).receiveResult(disclaimerIntent, shadowOf(disclaimer).resultCode, null)
        assertEquals(EGuideListActivity::class.java.name, nextStartedActivity().component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun termsAreAgreedOnlyForTheSameText() {
        // An agreement saved for other terms text does not count for the current terms.
        app.eGuideManager.setDisclaimerAgreed(Disclaimer(1, "Older terms"))
        assertFalse(app.eGuideManager.isTermsAndConditionsAgreed(content()))
    }

    @Test
    fun theIntroShowsOncePerEGuide() {
        app.eGuideManager.setDisclaimerAgreed(content().termsAndConditions!!)
        launchHome()
        assertTrue(settle { home().supportFragmentManager.findFragmentByTag("intro") != null })
        (home().supportFragmentManager.findFragmentByTag("intro") as DialogFragment).dismiss()
        // Lets the dismissal take effect before checking that the eGuide is marked configured.
        settle(500)
        assertTrue(app.eGuideManager.isEGuideConfigured("hospital-nav"))

        val again = launchHome()
        // Waits a full second, so an intro that would appear late still fails the check.
        settle(1000)
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("intro"))
    }

    @Test
    fun aDeepLinkOpensHomeThenItsSection() {
        agreeTermsAndIntro()
        // The URI names the eGuide and then the section. Home loads and starts the section
        // activity with parking as its slug.
        launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("eguide://hospital-nav/parking"), app, HomeActivity::class.java))
        val section = nextStartedActivity()
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        assertEquals("parking", section.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
    }

    @Test
    fun aTileOpensItsSection() {
        agreeTermsAndIntro()
        val grid = launchHome().findViewById<GridView>(R.id.grid)
        // Position 1 is Parking in the grid order asserted in the first test.
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        val section = launch(SectionActivity::class.java, nextStartedActivity())
        assertTrue(settle { shows("Visitors park in car park B, next to the main entrance.") })
        assertEquals("Parking", section.title)
    }

    @Test
    fun searchFindsSectionsWithinTheUserLevelCaseAside() {
        agreeTermsAndIntro()
        val home = launchHome()
        val menu = home.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        (menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("PARK", true)
        val search = nextStartedActivity()
        assertEquals("PARK", search.getStringExtra(SearchActivity.EXTRA_QUERY))
        // The search is also logged under the analytics library's log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "search" in it.msg && "tracking_id=UA-100-1" in it.msg })

        val found = launch(SearchActivity::class.java, search)
        assertTrue(settle { shows("Parking", found) })
        // A query that matches no section shows the no-results message and an empty list.
        val none = launch(SearchActivity::class.java, SearchActivity.createIntent(app, "hospital-nav", "on call"))
        assertTrue(settle { shows(app.getString(R.string.no_results), none) })
        assertEquals(0, none.findViewById<ListView>(R.id.list).count)
    }

    private fun saveEGuide(version: Int) {
        getEGuideContentFile(app, "hospital-nav").parentFile!!.mkdirs()
        writeObject(getEGuideContentFile(app, "hospital-nav"), content())
        // Saves content with a meta version number for the server version to be compared against:
        // 2 brings the update prompt, 3 does not.
        writeObject(getEGuideMetaFile(app, "hospital-nav"), EGuideMeta("", version, 0, ""))
    }

    @Test
    fun aNewerServerVersionPromptsTheChangelogThenTheDownload() {
        agreeTermsAndIntro()
        saveEGuide(2)
        launchHome()
        assertTrue(settle { shows(app.getString(R.string.eguide_update_prompt)) })
        // The snackbar action opens the changelog dialog; its positive button starts the download.
        home().findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(visibleTexts(dialog.window!!.decorView).contains("New map of the east wing"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the service start to be recorded before taking it.
        settle { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals("hospital-nav", service.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
        // An update download keeps the images already saved.
        assertTrue(service.getBooleanExtra(EGuideDownloaderService.EXTRA_SKIP_EXISTING_IMAGES, false))
    }

    @Test
    fun theSameServerVersionPromptsNothing() {
        agreeTermsAndIntro()
        saveEGuide(3)
        launchHome()
        // Waits two seconds and expects the prompt never to appear.
        assertFalse(settle(2000) { shows(app.getString(R.string.eguide_update_prompt)) })
    }

    @Test
    fun upFromAnotherEGuideGoesToTheHospitalNavHome() {
        val home = launchHome(HomeActivity.createIntent(app, "cardiology"))
        // Clicking android.R.id.home triggers the up action.
        shadowOf(home).clickMenuItem(android.R.id.home)
        assertEquals("hospital-nav", nextStartedActivity().getStringExtra("eguide-slug"))
    }
}
