/*
 * Screen that fetches the current eGuide's messages with the user's token and lists each as its
 * title and message on two lines. Messages are sorted by their created string, descending. That
 * order is newest first when the strings sort like their dates, as ISO-style timestamps do.
 * Request errors go to BaseActivity's toast.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.volley.Request
import com.google.gson.reflect.TypeToken
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.ListResponse
import com.zalvalor.eguide.api.models.PushMessage
import com.zalvalor.eguide.api.requests.GsonRequest

/** The eGuide's messages from the backend, newest first. */
class PushMessageListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // The slug comes from BaseActivity.eGuideSlug, so the intent extra, a deep link or the
        // selected eGuide decides which messages load.
        sendRequest(GsonRequest<ListResponse<PushMessage>>(Request.Method.GET,
                megApplication.eGuideManager.backend.getPushMessages(eGuideSlug),
                object : TypeToken<ListResponse<PushMessage>>() {}.type, megApplication.accountManager, { response ->
            showList(response.objects.sortedByDescending { it.created }.map { "${it.title}\n${it.message}" },
                    R.string.no_messages) {}
        }, this))
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
                Intent(context, PushMessageListActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
