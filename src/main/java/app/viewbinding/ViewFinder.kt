package app.viewbinding

/** The view-binding lookup (app.util.ViewFinder.findChildViewById), under the name the intruder page uses. */
typealias ViewFinder = app.util.ViewFinder
