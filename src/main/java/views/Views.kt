package views

/** The view-binding lookup findChildViewById(id, view) under the name the AirMsg chat calls. */
typealias Views = app.views.ViewLookup
