package app.ui

import android.view.View

/** The view that a MultiHandler of type 1 redraws when it gets message 1. */
class RedrawController(var view: View?)
