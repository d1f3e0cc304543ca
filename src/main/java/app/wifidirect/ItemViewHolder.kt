package app.wifidirect

/** The plain row holder (app.ui.ItemViewHolder) under the name several adapters import. */
typealias ItemViewHolder = app.ui.ItemViewHolder
