/*
 * Drives ArticleActivity against StubBeaconServer: loading by docs link or by id, errors with
 * retry, the cache, close, and event delivery in the legacy reducer base. Each open builds the
 * activity through ArticleActivity.create. Tests wait on view text or visibility because the
 * article arrives from background work. The server's request log shows when a load is served from
 * the cache.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest : ScreenTest() {

    /**
     * create accepts either a bare article id or a full article URL.
     */
    private fun open(idOrUrl: String) =
        Robolectric.buildActivity(ArticleActivity::class.java, ArticleActivity.create(app, idOrUrl)).setup().get()

    private fun ArticleActivity.text(id: Int) = find<TextView>(id).text.toString()

    @Test
    fun opensAnArticleByItsDocsLinkOrId() {
        server.putArticle("a1", "Resetting a password", "<p>Open <b>Settings</b>.</p>")
        // The 300 ms delay keeps the loading view up long enough to assert it before the load
        // ends.
        server.delayMillis = 300
        val activity = open("https://docs.example/article/a1/resetting-a-password")
        assertEquals(View.VISIBLE, activity.find<View>(R.id.articleLoading).visibility)
        waitFor { activity.text(R.id.articleTitle).isNotEmpty() }
        assertEquals("Resetting a password", activity.text(R.id.articleTitle))
        // The HTML body is shown as plain text with its tags dropped; trim ignores surrounding
        // whitespace.
        assertEquals("Open Settings.", activity.text(R.id.articleBody).trim())
        assertEquals(View.GONE, activity.find<View>(R.id.articleLoading).visibility)
    }

    @Test
    fun showsAnErrorWithRetry() {
        // No article a2 exists on the server yet, so the first load fails.
        val activity = open("a2")
        val error = activity.find<View>(R.id.articleErrorView)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Something went wrong", activity.text(R.id.errorTitle))
        // The article is added before retry, so the second request succeeds and the error view
        // hides.
        server.putArticle("a2", "Billing", "Pay monthly")
        activity.find<Button>(R.id.errorAction).performClick()
        waitFor { activity.text(R.id.articleTitle) == "Billing" }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun opensAnArticleAgainFromTheCache() {
        server.putArticle("a3", "Shipping", "Two days")
        val first = open("a3")
        waitFor { first.text(R.id.articleTitle) == "Shipping" }
        // The second open shows the title with no wait, and the server saw only one request for
        // a3.
        val again = open("a3")
        assertEquals("Shipping", again.text(R.id.articleTitle))
        assertEquals(1, server.requests.count { it.contains("/articles/a3") })
    }

    @Test
    fun closeReturnsToTheCaller() {
        val activity = open("a4")
        activity.find<Button>(R.id.articleClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun legacyBaseStartsIdleAndDeliversEachEventOnce() {
        // An anonymous subclass with a no-op dispatch is enough to test the base's state and event
        // handling.
        val reducer = object : BaseBeaconViewStateReducer() {
            override fun dispatch(action: Any) = Unit
        }
        assertEquals(ViewState.Idle, reducer.currentViewState)
        reducer.setViewState(ViewState.Loading)
        assertEquals(ViewState.Loading, reducer.currentViewState)

        val owner = open("a5")
        val delivered = mutableListOf<ViewEvent>()
        // Events sent before anyone observes are held and delivered to the first observer, in
        // order.
        reducer.sendViewEvent(ViewEvent.Loading)
        reducer.sendViewEvent(ViewEvent.Idle)
        reducer.getViewEvents().observe(owner) { delivered += it }
        waitFor { delivered.size == 2 }
        // Each event reaches only one observer: with two observing, emitViewEvent adds one entry,
        // making three, and nothing earlier is replayed.
        reducer.getViewEvents().observe(owner) { delivered += it }
        reducer.emitViewEvent(ViewEvent.OpenArticle("a6"))
        assertEquals(listOf(ViewEvent.Loading, ViewEvent.Idle), delivered.take(2))
        assertEquals(3, delivered.size)
    }
}
