/*
 * Shows the text of one section. The section slug comes from the intent and eGuideSlug from the
 * base activity. Once the app's loader delivers the eGuide, the callback fills the content view,
 * styles the action bar and records a view.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R

/** Shows one section of an eGuide. */
class SectionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_section)
        val sectionSlug = intent.getStringExtra(EXTRA_SECTION_SLUG)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            setProgressVisible(false)
            // If no section has this slug, the callback only hides the progress indicator and the
            // screen stays empty.
            eGuide.sections.firstOrNull { it.slug == sectionSlug }?.let { section ->
                findViewById<TextView>(R.id.tvContent).text = section.content
                applyActionbarStyle(eGuide, section)
                megApplication.analytics.trackView(section)
            }
        }
    }

    companion object {
        const val EXTRA_SECTION_SLUG = "section-slug"

        fun createIntent(context: Context, eGuideSlug: String, sectionSlug: String): Intent =
                Intent(context, SectionActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_SECTION_SLUG, sectionSlug)
    }
}
