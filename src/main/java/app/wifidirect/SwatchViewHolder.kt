package app.wifidirect

/** A plain holder of one list item view (a colour swatch). */
typealias SwatchViewHolder = app.ui.ItemViewHolder
