/*
 * Screen showing an eGuide's terms and conditions from a serialized Disclaimer extra. Agreeing
 * stores the agreement through the eGuide manager and returns RESULT_OK. Declining or leaving
 * finishes with the default RESULT_CANCELED, so a caller that started it for a result can tell the
 * two apart.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer

/** Shows an eGuide's terms; agreeing records them and finishes with RESULT_OK. */
class DisclaimerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)
        // The intent must carry this extra, as createIntent adds it; without it the cast throws.
        val disclaimer = intent.getSerializableExtra(EXTRA_DISCLAIMER) as Disclaimer
        findViewById<TextView>(R.id.tvDisclaimer).text = disclaimer.text
        findViewById<View>(R.id.btnAgree).setOnClickListener {
            megApplication.eGuideManager.setDisclaimerAgreed(disclaimer)
            // Set before finish, so the caller receives it.
            setResult(RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.btnDecline).setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_DISCLAIMER = "disclaimer"

        /**
         * The slug goes under EXTRA_EGUIDE_SLUG, so BaseActivity.eGuideSlug resolves to this
         * eGuide here.
         */
        fun createIntent(context: Context, eGuideSlug: String, disclaimer: Disclaimer): Intent =
                Intent(context, DisclaimerActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_DISCLAIMER, disclaimer)
    }
}
