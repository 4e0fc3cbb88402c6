/*
 * Tests the screens opened from the home menu: the eGuide list, push messages and settings, each
 * launched in Robolectric against the stub backend. The last test follows draft mode across two
 * activities. It pauses home while settings flips the draft switch, then resumes home to see the
 * draft. It then edits the stub's draft data in place to check that the update item reloads, and
 * logs out through settings.
 */
package com.zalvalor.eguide.screens

import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.stubs.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The screens the home menu opens. */
class ScreensTest : AppTest() {

    /**
     * Items are compared by their toString form, so the adapters' item types decide the expected
     * strings.
     */
    private fun items(list: ListView) = (0 until list.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun theEGuideListSelectsThePickedEGuideAndOpensItsHome() {
        val list = launch(EGuideListActivity::class.java).findViewById<ListView>(R.id.list)
        assertTrue(settle { list.count == 2 })
        assertEquals(listOf("Hospital Navigation", "Cardiology"), items(list))
        // A null view is enough for the click; position 1 is Cardiology.
        list.performItemClick(null, 1, 1)
        assertEquals("cardiology", app.eGuideManager.getSelectedEGuideSlug())
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("cardiology", home.getStringExtra("eguide-slug"))
    }

    @Test
    fun messagesShowNewestFirst() {
        val list = launch(PushMessageListActivity::class.java, PushMessageListActivity.createIntent(app, "hospital-nav"))
                .findViewById<ListView>(R.id.list)
        assertTrue(settle { list.count == 2 })
        // Each message shows as title and body on two lines, the newer one first.
        assertEquals(listOf("New car park\nCar park C is open.", "Lift B closed\nUse lift A until Friday."), items(list))
    }

    @Test
    fun settingsShowDraftModeAndLogOutOnlyWhenLoggedIn() {
        val settings = launch(SettingsActivity::class.java, SettingsActivity.createIntent(app, "hospital-nav"))
        // Without a login, both login-only controls are gone while download still works.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.switchDraft).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btnLogout).visibility)
        settings.findViewById<View>(R.id.btnDownload).performClick()
        assertEquals("hospital-nav", shadowOf(app).nextStartedService.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
    }

    @Test
    fun aDraftToggledInSettingsReloadsHomeFromTheDraftAndLogOutEndsIt() {
        logIn()
        agreeTermsAndIntro()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(settle { shows("Parking", home.get()) })

        val settings = launch(SettingsActivity::class.java, SettingsActivity.createIntent(app, "hospital-nav"))
        // Home is paused while settings changes the draft, and the reload checked below follows
        // its resume.
        home.pause()
        settings.findViewById<CompoundButton>(R.id.switchDraft).isChecked = true
        assertTrue(app.eGuideManager.isDraftEGuide("hospital-nav"))
        home.resume()
        assertTrue(settle { shows("Maps (draft)", home.get()) })
        assertEquals(View.VISIBLE, home.get().findViewById<View>(R.id.draftIndicator).visibility)

        // The stub's shared data is edited in place. The finally block restores the name, so later
        // tests using the lazy backend see the original.
        val draftSection = backend.eGuide("hospital-nav")!!["draft"].asJsonObject.getAsJsonArray("sections")[0].asJsonObject
        try {
            draftSection.addProperty("name", "Maps (draft 2)")
            // Choosing the update item shows the edited name, so it reads the backend again.
            shadowOf(home.get()).clickMenuItem(R.id.menu_update_content)
            assertTrue(settle { shows("Maps (draft 2)", home.get()) })
        } finally {
            draftSection.addProperty("name", "Maps (draft)")
        }

        settings.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(app.accountManager.isLoggedIn)
        // Logging out also turns draft mode off and closes settings.
        assertFalse(app.eGuideManager.isDraftEGuide("hospital-nav"))
        assertTrue(settings.isFinishing)
    }
}
