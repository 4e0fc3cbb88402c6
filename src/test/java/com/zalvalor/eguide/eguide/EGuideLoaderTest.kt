/*
 * Tests the eGuide loader against the stub backend. Every load goes through one helper that
 * appends results and errors to lists, so the assertions count how many listeners were called. The
 * cases cover listeners sharing a load, loading again after cancel, errors reaching each listener,
 * and draft mode bypassing a saved copy until the user logs in.
 */
package com.zalvalor.eguide.eguide

import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.stubs.settle
import com.zalvalor.eguide.utils.writeObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EGuideLoaderTest : AppTest() {
    private val loaded = mutableListOf<EGuideContent>()
    private val errors = mutableListOf<VolleyError>()
    private val errorListener = Response.ErrorListener { errors.add(it) }

    private fun load(slug: String) = app.eGuideLoader.loadEGuideAsync(slug, errorListener) { content, _ -> loaded.add(content) }

    @Test
    fun listenersJoiningALoadInFlightAreAllServed() {
        load("hospital-nav")
        load("hospital-nav")
        assertTrue(settle { loaded.size == 2 })
        // Identity rather than equality shows both listeners received the same object.
        assertTrue(loaded[0] === loaded[1])
    }

    @Test
    fun aLoadAfterCancelIsServed() {
        load("hospital-nav")
        app.eGuideLoader.cancel()
        load("hospital-nav")
        // The load started after cancel still delivers its result.
        assertTrue(settle { loaded.size == 1 })
    }

    @Test
    fun aFailedLoadReachesEveryErrorListener() {
        load("missing")
        load("missing")
        assertTrue(settle { errors.size == 2 })
        assertEquals(404, errors[0].networkResponse.statusCode)
    }

    @Test
    fun draftsComeFromTheNetworkEvenWhenSaved() {
        getEGuideDir(app, "hospital-nav").mkdirs()
        writeObject(getEGuideContentFile(app, "hospital-nav"), content())
        app.eGuideManager.setEGuideDraft("hospital-nav", true)
        load("hospital-nav")
        // The saved copy is not used for a draft; without a login the backend answers 401.
        assertTrue(settle { errors.size == 1 })
        assertEquals(401, errors[0].networkResponse.statusCode)

        logIn()
        load("hospital-nav")
        assertTrue(settle { loaded.size == 1 })
        assertEquals("Maps (draft)", loaded[0].sections[0].name)
    }
}
