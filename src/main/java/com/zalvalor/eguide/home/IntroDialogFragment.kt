/*
 * Dialog that introduces an eGuide the first time it is opened. createIfNeededForEGuide returns
 * null once the eGuide manager has the eGuide marked configured; otherwise it builds a fragment
 * carrying the slug in its arguments. Any dismissal, by OK or otherwise, marks the eGuide
 * configured and notifies the host activity if it implements IntroDialogListener.
 */
package com.zalvalor.eguide.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.eguide.EGuideManager

/** Introduces an eGuide the first time it is opened; closing it marks the eGuide configured. */
class IntroDialogFragment : DialogFragment() {

    /**
     * Hosts implement this to continue once the intro has closed.
     */
    interface IntroDialogListener {
        fun onIntroDialogClosed()
    }

    /**
     * The OK button has no listener; tapping it dismisses the dialog, which leads to onDismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.intro_title)
                    .setMessage(R.string.intro_text)
                    .setPositiveButton(R.string.ok, null)
                    .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Outside a BaseActivity, nothing is recorded and no listener is told.
        val activity = activity as? BaseActivity ?: return
        // The slug is always present when the fragment was built by createIfNeededForEGuide.
        activity.megApplication.eGuideManager.setEGuideConfigured(requireArguments().getString(ARG_EGUIDE_SLUG)!!)
        (activity as? IntroDialogListener)?.onIntroDialogClosed()
    }

    /**
     * Shown under the tag "intro".
     */
    fun show(fragmentManager: FragmentManager) = show(fragmentManager, "intro")

    companion object {
        const val ARG_EGUIDE_SLUG = "eguide-slug"

        fun createIfNeededForEGuide(eGuideSlug: String, eGuideManager: EGuideManager): IntroDialogFragment? =
                if (eGuideManager.isEGuideConfigured(eGuideSlug)) null
                else IntroDialogFragment().apply { arguments = Bundle().apply { putString(ARG_EGUIDE_SLUG, eGuideSlug) } }
    }
}
