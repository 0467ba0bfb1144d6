package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.presentation.common.list.LayoutManagerWrapper

class ConversationActivity {

  class ConversationLayoutManager(
      manager: androidx.recyclerview.widget.LinearLayoutManager,
      private val activity: ConversationActivity,
      linear: androidx.recyclerview.widget.LinearLayoutManager
  ) : LayoutManagerWrapper(manager) {

    inner class ItemLookup : (Int) -> ConversationItem? {
      override fun invoke(position: Int): ConversationItem? {
        return activity
            .getAdapterOf()
            .getItem(position) as? ConversationItem
      }
    }

    private val itemLookup = ItemLookup()

    /**
     * Yields an empty id rather than null when the lookup finds no conversation.
     */
    override fun getConversationId(position: Int): String {
      return itemLookup(position)
          ?.conversation()
          ?.id()
          .orEmpty()
    }

    override fun openConversation(
      position: Int,
      id: String
    ) {
      // Only the id is used; position is ignored.
      activity.dispatchUrlOpen(id)
    }

    /**
     * Positions whose item is missing or not a ConversationItem count as enabled, so only an
     * explicit false disables one.
     */
    override fun isItemEnabled(position: Int): Boolean {
      return itemLookup(position)
          ?.conversation()
          ?.enabled()
          ?: true
    }
  }

}
