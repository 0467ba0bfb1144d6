/*
 * Lists articles in a RecyclerView with one extra row after them. That last row is a spinner while
 * the next page loads, and otherwise a get-in-touch row. Callers swap the list with setArticles or
 * clearArticles and turn the spinner on with setShowLoadingFooter. Each of these redraws every
 * row.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.ui.R

/**
 * The article rows, then a footer: a spinner while the next page loads, else get-in-touch.
 */
internal class ArticleAdapter(
    private val articleClick: (ArticleUI) -> Unit,
    private val getInTouchClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The articles shown; the footer row always comes at index articles.size.
     */
    private var articles = emptyList<ArticleUI>()
    /**
     * While true, the footer row is the spinner instead of the get-in-touch row.
     */
    private var loadingFooter = false

    fun setArticles(items: List<ArticleUI>) {
        articles = items
        // Redraws every row, since the list may have changed in any way.
        reloadArticles()
    }

    /**
     * An empty list leaves no rows at all, not even the footer.
     */
    fun clearArticles() = setArticles(emptyList())

    fun setShowLoadingFooter(show: Boolean) {
        loadingFooter = show
        reloadArticles()
    }

    fun showLoadingFooter() = setShowLoadingFooter(true)

    /**
     * notifyDataSetChanged rebinds every visible row; no per-item change events are sent.
     */
    fun reloadArticles() = notifyDataSetChanged()

    /**
     * One row per article plus the footer, for example 3 articles give 4 rows with the footer at
     * position 3; an empty list gives none.
     */
    override fun getItemCount() = if (articles.isEmpty()) 0 else articles.size + 1

    /** 1: the spinner. */
    override fun getItemViewType(position: Int) = if (position == articles.size && loadingFooter) 1 else 0

    /**
     * Type 1 gets a bare ProgressBar; every other row inflates the article layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        if (viewType == 1) ProgressBar(parent.context) else LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_article, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Views that are not a TextView, such as the ProgressBar spinner, are left unbound.
        val row = holder.itemView as? TextView ?: return
        // getOrNull returns null at the footer position, which then gets the contact text and the
        // get-in-touch click.
        val article = articles.getOrNull(position)
        row.text = article?.title ?: row.context.getString(R.string.hs_beacon_contact_action)
        row.setOnClickListener { if (article == null) getInTouchClick() else articleClick(article) }
    }
}
