/*
 * Screen that searches one eGuide's sections for the query extra, matching it case-insensitively
 * in the name or content. The eGuide and its meta come from eGuideLoader through a callback.
 * Sections above the user's level are dropped before matching, and tapping a result opens that
 * section.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.section.SectionActivity

/** The sections of an eGuide, within the user's level, whose name or content hold the query. */
class SearchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // createIntent always sets the query; if the activity is started without it, the !!
        // throws.
        val query = intent.getStringExtra(EXTRA_QUERY)!!
        title = query
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, eGuideMeta ->
            val results = eGuide.sections.filter {
                // The level check comes first. With userLevel 1, for example, a section with
                // requiredLevel 2 is excluded even if its name matches.
                eGuideMeta.userLevel >= it.requiredLevel &&
                        (it.name.contains(query, ignoreCase = true) || it.content.contains(query, ignoreCase = true))
            }
            showList(results.map { it.name }, R.string.no_results) {
                // results keeps the listed order, so the tapped position indexes it directly.
                startActivity(SectionActivity.createIntent(this, eGuideSlug, results[it].slug))
            }
        }
    }

    companion object {
        const val EXTRA_QUERY = "query"

        fun createIntent(context: Context, eGuideSlug: String, query: String): Intent =
                Intent(context, SearchActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_QUERY, query)
    }
}
