package app.chat.ui

/** The favourites search buttons (next, previous, voice), under the name FavouritesFragment gives them. */
typealias ButtonClickListener = NavigationClickListener2
