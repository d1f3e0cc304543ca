/*
 * Reacts to edits in a search field once each edit is complete; beforeTextChanged and
 * onTextChanged do nothing. Both kinds first toggle buttons on whether the text is blank, then
 * stop unless the text differs from the stored query. Kind 0 rescans the FavouritesFragment's
 * cursor, records the matching positions and the selection in the fragment, and redraws the
 * adapter. Other kinds store the query in SearchHeaderAdapter and pass it to onQueryChanged.
 */
package app.chat.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.databinding.ChatsBinding
import app.db.message.Message2
import app.ui.ComposerViewHolder
import app.ui.SearchHeaderAdapter
import java.util.Locale

// kind 0 drives the in-chat search bar, any other kind the composer's search header
class SearchWatcher(val kind: Int, val target: Any, val owner: Any) : TextWatcher {
    private fun beforeSearchTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}

    private fun onSearchTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {}

    private fun onComposerTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {}

    private fun beforeComposerTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        when (kind) {
            0 -> {
                val chatsBinding = target as ChatsBinding
                // Whitespace-only text counts as blank, so a field of only spaces hides the clear
                // button and shows voice search.
                chatsBinding.clearSearch.setVisibility(if (editable == null || editable.isBlank()) View.GONE else View.VISIBLE)
                chatsBinding.voiceSearch.setVisibility(if (editable == null || editable.isBlank()) View.VISIBLE else View.GONE)
                val fragment = owner as FavouritesFragment
                val s = editable.toString()
                // Setting the same text again does not rescan.
                if (s != fragment.query) {
                    fragment.query = editable.toString()
                    var binding = fragment.binding
                    // Without a view the query is still stored, but nothing is searched.
                    if (binding != null) {
                        val queryLowerCase = fragment.query.lowercase(Locale.ROOT)
                        fragment.matches.clear()
                        // Queries shorter than two characters clear the matches and the adapter's
                        // query: typing a leaves the list plain, while ab starts a scan.
                        if (queryLowerCase.length >= 2) {
                            val cursor = fragment.adapter.cursor
                            if (cursor != null) {
                                val matches = ArrayList<Int>()
                                // Every row is visited in position order and compared in lowercase
                                // with Locale.ROOT; rows with a null body never match. With bodies
                                // Hello, null and hello there, the query He yields positions 0 and
                                // 2.
                                repeat(cursor.count) { index ->
                                    if (cursor.moveToPosition(index)) {
                                        val message = Message2(cursor)
                                        val body = message.body
                                        if (body != null) {
                                            val body = body.lowercase(Locale.ROOT)
                                            if (body.contains(queryLowerCase, false)) {
                                                matches
                                                    .add(index)
                                            }
                                        }
                                    }
                                }
                                fragment.matches.addAll(matches)
                            }
                            if (fragment.matches
                                    .size > 0
                            ) {
                                // A selection that is still a match is kept; otherwise the first
                                // match is selected and scrolled to. With selection 2 and new
                                // matches 1 and 4, the list jumps to 1.
                                if (!fragment.matches
                                        .contains(fragment.selectedMatch)
                                ) {
                                    fragment.selectedMatch = fragment.matches
                                        .first()
                                    binding.list.scrollToPosition(fragment.selectedMatch)
                                }
                            }

                            // The adapter gets the query as typed, not lowercased.
                            fragment.adapter.searchQuery = fragment.query
                        } else {
                            fragment.selectedMatch = -1
                            fragment.adapter.searchQuery = null
                        }
                        // Rebinds every row so each one reflects the new searchQuery.
                        fragment.adapter.notifyDataSetChanged()
                        // Next and previous are shown only when there are two or more matches.
                        binding.nextMatch.setVisibility(if (fragment.matches.size > 1) View.VISIBLE else View.GONE)
                        binding.prevMatch.setVisibility(if (fragment.matches.size > 1) View.VISIBLE else View.GONE)
                    }
                }
            }

            else -> {
                val viewHolder = target as ComposerViewHolder
                // While the text is blank, the composer's send button is hidden but keeps its
                // space.
                viewHolder.sendButton.setVisibility(if (editable == null || editable.isBlank()) View.INVISIBLE else View.VISIBLE)
                val adapter = owner as SearchHeaderAdapter
                val s = editable.toString()
                if (s != adapter.query) {
                    adapter.query = editable.toString()
                    // onQueryChanged may be null, in which case the query is only stored.
                    adapter.onQueryChanged?.invoke(adapter.query)
                }
            }
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
}
