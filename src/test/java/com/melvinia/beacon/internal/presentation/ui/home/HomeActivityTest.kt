/*
 * Checks the home screen's list of answers against a server that is seeded in open() with twelve
 * "Billing" articles and one suggested "Shipping" article. The list is read by looking at its
 * laid-out rows. The tests cover the beacon's own suggestions and the host's override of them,
 * paged search, the no-results message, retrying after a server error, and opening an article.
 * Each test opens its own activity. The last row is expected to be "Get in touch" whenever
 * messaging is on.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedLink
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : ScreenTest() {

    private fun open(): HomeActivity {
        server.putConfig(BEACON_ID, """{"docsEnabled":true,"messagingEnabled":true}""")
        (1..12).forEach { server.putArticle("b%02d".format(it), "Billing $it", "") }
        server.putArticle("s1", "Shipping", "Two days")
        server.putSuggestions("s1")
        // The wait stops the caller from reading the list before the first suggestions have
        // arrived and been laid out.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { waitFor { it.rows().isNotEmpty() } }
    }

    private val HomeActivity.list get() = find<RecyclerView>(R.id.answersArticleRecycler)
    /**
     * Only child views currently attached to the RecyclerView are read. Rows scrolled off screen
     * are missing, which is why the paging test scrolls before it reads.
     */
    private fun HomeActivity.rows() = list.run { (0 until childCount).mapNotNull { (getChildAt(it) as? TextView)?.text?.toString() } }
    private fun HomeActivity.shown(id: Int) = find<View>(id).visibility == View.VISIBLE
    /**
     * Search runs on the IME search action, not on each text change, so setting the text alone
     * does not search.
     */
    private fun HomeActivity.search(query: String) =
        find<EditText>(R.id.answersSearchView).run { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }

    @Test
    fun showsTheBeaconsOrTheHostsSuggestions() {
        assertEquals(listOf("Shipping", TOUCH), open().rows())
        // The host's list replaces the beacon's suggestion "Shipping". An article is shown by the
        // title the server holds for its id, and a link by its own label.
        Beacon.setOverrideSuggestedArticlesOrLinks(listOf(SuggestedArticleWithId("b02"), SuggestedLink("Blog", "https://docs.example/article/b01")))
        assertEquals(listOf("Billing 2", "Blog", TOUCH), open().rows())
    }

    @Test
    fun searchesPageByPageUntilTheLastThenClearingShowsSuggestions() {
        val home = open()
        home.search("billing")
        // Each pass scrolls to the current last item so that the next page loads. The wait ends
        // once "Billing 12" is followed by the closing row.
        waitFor { home.list.scrollToPosition(home.list.adapter!!.itemCount - 1); home.rows().takeLast(2) == listOf("Billing 12", TOUCH) }
        // Twelve matches, read a page at a time from page 0, are expected to take exactly three
        // search calls: pages 0, 1 and 2.
        assertEquals(listOf("0", "1", "2"), server.requests.filter { "search" in it }.map { it.substringAfter("page=") })
        home.find<EditText>(R.id.answersSearchView).setText("")
        // Emptying the field brings the suggestions back without a search.
        waitFor { home.rows() == listOf("Shipping", TOUCH) }
        home.search("  ")
        // A blank query counts as no query. The third suggestions call comes after the one from
        // open() and the one from clearing the field.
        waitFor { server.requests.count { "suggestions" in it } == 3 }
    }

    @Test
    fun noResultsOfferGetInTouchOnlyWithMessaging() {
        val home = open()
        home.search("zzz")
        waitFor { home.shown(R.id.answersMessageView) }
        assertEquals("No articles match your search. Still need help? $TOUCH", home.find<TextView>(R.id.errorSubtitle).text)
        assertEquals(TOUCH, home.find<TextView>(R.id.errorAction).text)
        home.find<View>(R.id.errorAction).performClick()
        // "Get in touch" starts the message screen for a result, not as a plain start.
        assertEquals(SendMessageActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component!!.className)
        Beacon.setOverrideMessagingEnabled(false)
        home.search("yyy")
        // With messaging off, the no-results message no longer offers an action.
        waitFor { !home.shown(R.id.errorAction) }
    }

    @Test
    fun serverErrorRetriesTheSearch() {
        val home = open()
        server.failWith = 500
        home.search("billing 3")
        waitFor { home.shown(R.id.errorAction) && !home.shown(R.id.answersArticleRecycler) }
        server.failWith = null
        home.find<View>(R.id.errorAction).performClick()
        // The retry action repeats the failed search with the same query, and the list comes back
        // in place of the error.
        waitFor { home.rows() == listOf("Billing 3", TOUCH) && home.shown(R.id.answersArticleRecycler) }
    }

    @Test
    fun tappingAnArticleOpensIt() {
        val home = open()
        home.list.getChildAt(0).performClick()
        // The article screen is built from the exact intent the home screen fired, so its extras
        // are what the article screen reads.
        val article = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        waitFor { article.find<TextView>(R.id.articleTitle).text == "Shipping" }
    }

    private companion object {
        const val TOUCH = "Get in touch"
    }
}
