/*
 * Screen that fetches all eGuides, with no filters, and lists their names. Tapping one stores it
 * as the selected eGuide, opens its home screen and finishes this screen, so back does not return
 * here. Request errors go to BaseActivity's toast.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.home.HomeActivity

/** Lists the eGuides; picking one selects it and opens its home. */
class EGuideListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // The activity is both the tag and the error listener; sendRequest then sets the same tag
        // again.
        sendRequest(EGuideListRequest(megApplication.eGuideManager.backend, this, this,
                megApplication.accountManager, emptyMap()) { response ->
            showList(response.objects.map { it.name }, R.string.no_eguides) {
                // The position indexes response.objects directly, because the names were mapped in
                // the same order.
                val eGuide = response.objects[it]
                megApplication.eGuideManager.setSelectedEguide(eGuide)
                startActivity(HomeActivity.createIntent(this, eGuide))
                finish()
            }
        })
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, EGuideListActivity::class.java)
    }
}
